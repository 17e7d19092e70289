/*
 * Wraps the AndroidX multiple-permission request for one activity: requestPermissions drops
 * permissions already granted, stores the caller's callback, and the launcher reports whether
 * everything asked was granted plus the names denied. The launcher is registered in a property
 * initializer, so the manager has to be built before the activity reaches STARTED, as
 * registerForActivityResult requires. Only one callback is held at a time.
 */
package com.lanvavia.jinmangxingqiu.utils

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * 权限管理工具类
 */
class PermissionManager(private val activity: ComponentActivity) {
    
    /**
     * Only the latest callback is kept: a second request before the first answer overwrites it,
     * and it is not cleared after use.
     */
    private var permissionCallback: ((Boolean, List<String>) -> Unit)? = null
    
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val deniedPermissions = permissions.filter { !it.value }.keys.toList()
            // The denied list covers only permissions asked in this launch, since already granted
            // ones were filtered out before launching.
            val allGranted = deniedPermissions.isEmpty()
            permissionCallback?.invoke(allGranted, deniedPermissions)
        }
    
    companion object {
        // 是否需要请求权限
        fun needRequestPermission(): Boolean {
            // Returns true on every SDK level.
            return true
        }
    }
    
    private fun checkPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 请求权限
     */
    fun requestPermissions(
        permissions: Array<String>,
        callback: (allGranted: Boolean, deniedPermissions: List<String>) -> Unit
    ) {
        // 过滤出需要请求的权限
        val permissionsToRequest = permissions.filter { !checkPermission(it) }
        
        // When nothing is left to ask, the callback runs at once and the launcher is never
        // started.
        if (permissionsToRequest.isEmpty()) {
            // 所有权限都已授予
            callback(true, emptyList())
            return
        }
        
        permissionCallback = callback
        permissionLauncher.launch(permissionsToRequest.toTypedArray())
    }
    
    /**
     * 获取应用所需的权限列表
     */
    fun getRequiredPermissions(): Array<String> {
        val permissions = mutableListOf<String>()
        
        // 电话状态权限
        permissions.add(Manifest.permission.READ_PHONE_STATE)
        
        // 存储权限（Android 10 及以下）
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // The storage pair is added only up to API 29; on newer levels the list holds just
            // READ_PHONE_STATE.
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        
        return permissions.toTypedArray()
    }
    
    /**
     * 请求所有应用所需的权限
     */
    fun requestAllPermissions(
        callback: (allGranted: Boolean, deniedPermissions: List<String>) -> Unit
    ) {
        val permissions = getRequiredPermissions()
        requestPermissions(permissions, callback)
    }
}

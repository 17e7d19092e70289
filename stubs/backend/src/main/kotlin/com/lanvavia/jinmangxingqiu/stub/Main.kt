// Stand-in for the app's backend (not the real server): starts it standalone.
package com.lanvavia.jinmangxingqiu.stub

import java.util.concurrent.CountDownLatch

/** Usage: `main [port]` (default 0 = any free port). Runs until the JVM is stopped. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 0
    val stub = BackendStub().start(port)
    println("backend stand-in listening on ${stub.baseUrl}")
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        stub.shutdown()
        stopped.countDown()
    })
    stopped.await()
}

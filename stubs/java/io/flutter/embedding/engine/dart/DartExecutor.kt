// Stand-in for the Flutter engine's DartExecutor (the Flutter engine is not on this machine).
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

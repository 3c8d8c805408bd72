// Stand-in for the Flutter engine: the Dart side's executor, itself the messenger of the channels.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * BinaryMessenger is an interface in Flutter; here it is a class.
 */
public class DartExecutor extends BinaryMessenger {
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }
}

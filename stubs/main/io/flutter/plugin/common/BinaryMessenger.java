// Stand-in for Flutter's engine (io.flutter.*): carries method calls as they are, no byte codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A call from the app to the Dart side of the channel. */
    void send(String channel, MethodCall call);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

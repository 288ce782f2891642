// Stand-in for the Flutter engine's holder and its JNI bridge, named by the compile-only DispatchTask kind 2.
package engine;

public class EngineHolder {
    public Engine engine;

    public static class Engine {
        public Jni jni;
    }

    public interface Jni {
        void prefetchDefaultFontManager();
    }
}

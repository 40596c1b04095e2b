// Stand-in for the native PDF reader engine's loader. The engine's library is not present, so
// initialisation always fails and TetraPdfLibrary stays uninitialised.
package com.adobe.reader;

public class JNIInitializer {

    public static boolean ensureInit(String libraryPath) {
        return false;
    }
}

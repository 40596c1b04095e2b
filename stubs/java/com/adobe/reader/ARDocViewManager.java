// Stand-in for the native PDF reader engine's document view manager; only named as a type here.
package com.adobe.reader;

public class ARDocViewManager {
}

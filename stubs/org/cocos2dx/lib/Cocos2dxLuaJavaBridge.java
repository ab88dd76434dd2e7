package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Cocos2d-x's Lua bridge and the game's Lua: it keeps each call, in order. */
public class Cocos2dxLuaJavaBridge {

    // Each call as "function(value)".
    public static final List<String> calls = new ArrayList<>();

    /**
     * Returns nothing here, where the engine's native method returns an int.
     */
    public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        calls.add(luaFunctionName + "(" + value + ")");
    }
}

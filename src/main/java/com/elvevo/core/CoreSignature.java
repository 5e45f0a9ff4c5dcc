package com.elvevo.core;

/**
 * Passed between the terminal and a plug-in; the plug-in hands it on without reading it.
 */
public class CoreSignature {
}

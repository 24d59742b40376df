/*
 * Gives modules a base type that extends FlavoredModule and adds no members.
 */
package com.privenex.selfcamerashot.camera.modules;

public class Module extends FlavoredModule {}

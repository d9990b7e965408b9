/*
 * Declares an empty class with no fields or methods.
 */
package com.bririren.epbsgneapub;

public class SgneapubConfigs {
}

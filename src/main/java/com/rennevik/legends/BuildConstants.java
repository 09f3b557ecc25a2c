/*
 * A final class with no members, so it holds no constants or state.
 */
package com.rennevik.legends;

public final class BuildConstants {
}

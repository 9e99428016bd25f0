/*
 * Declares an empty final class visible only within this package.
 */
package com.ralverio.companionutil;

final class ConstantsHolderA {
}

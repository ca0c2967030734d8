/*
 * Declares the two animation kinds, PUSH and POP.
 */
package com.xd.sdklib.helper;

enum AnimationEnum {
    PUSH,
    POP
}

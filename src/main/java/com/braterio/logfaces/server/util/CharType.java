package com.braterio.logfaces.server.util;

/**
 * parse only compares these for equality, so their order carries no meaning.
 */
enum CharType {
    NUMBER,     // digit char
    IGNORED,    // whitespace & other chars
    UNIT        // valid time units chars
}

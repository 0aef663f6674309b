/*
 * Declares an empty class with no members or behavior.
 */
package com.braterio.logfaces.client.utils;

public class Depricator {

}

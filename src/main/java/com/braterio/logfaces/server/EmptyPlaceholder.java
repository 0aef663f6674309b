package com.braterio.logfaces.server;

/**
 * This is an empty placeholder class.
 */
public class EmptyPlaceholder
{
}

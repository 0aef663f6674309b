/*
 * Shared string constants for command identifiers, so every part of the code names each command
 * the same way.
 */
package com.braterio.logfaces.client;

// Command ids
public interface ICommandIds {
    public static final String CMD_FIND = "lfs.command.find";
    public static final String CMD_FETCH = "lfs.command.fetch";
    public static final String CMD_ESCAPE = "lfs.command.escape";
    public static final String CMD_FONTUP = "lfs.command.font.up";
    public static final String CMD_FONTDOWN = "lfs.command.font.down";
}

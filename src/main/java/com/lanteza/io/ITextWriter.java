package com.lanteza.io;

/**
 * Type of the text file writers (DirectTextFileWriter); no caller uses members through it.
 */
public interface ITextWriter
{
}

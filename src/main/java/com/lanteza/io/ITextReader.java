package com.lanteza.io;

/**
 * Type of the text file readers (DirectTextFileReader); no caller uses members through it.
 */
public interface ITextReader
{
}

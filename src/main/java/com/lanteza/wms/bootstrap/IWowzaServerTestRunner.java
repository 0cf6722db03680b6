package com.lanteza.wms.bootstrap;

/**
 * What Bootstrap runJUnit takes from the runner class's createRunner(String[]): the runner object
 * that its setUp(String), runTests() and tearDown(String) are then called on.
 */
public interface IWowzaServerTestRunner
{
}

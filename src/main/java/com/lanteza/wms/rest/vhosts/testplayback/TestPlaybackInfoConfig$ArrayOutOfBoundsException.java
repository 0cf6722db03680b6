/*
 * Unchecked exception with no members, caught only by stripFileExtension.
 */
package com.lanteza.wms.rest.vhosts.testplayback;

public class TestPlaybackInfoConfig$ArrayOutOfBoundsException extends RuntimeException
{
}

/*
 * Empty interface; it declares no methods, so implementing it adds no obligations.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}

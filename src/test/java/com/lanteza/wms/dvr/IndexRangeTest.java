/*
 * Checks IndexRange.intersection for overlapping and for disjoint ranges.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IndexRangeTest
{
	@Test
	public void intersectionKeepsOnlyTheSharedIndexes()
	{
		// The ranges 2 to 6 and 4 to 9 share 4 through 6.
		IndexRange shared = IndexRange.intersection(new IndexRange(2, 6), new IndexRange(4, 9));
		assertEquals(4, shared.getStartIndex());
		assertEquals(6, shared.getEndIndex());

		IndexRange none = IndexRange.intersection(new IndexRange(2, 6), new IndexRange(8, 9));
		assertTrue(none.isEmpty());
		// Index 8 lies in the second input but not in the empty intersection.
		assertFalse(none.isInRange(8));
	}
}

/*
 * Feeds JSON strings straight to the home parser and checks how it handles malformed sections and
 * how it sorts the schedule and picks the program on air.
 */
package com.lorrato.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrato.Feed;
import com.lorrato.model.BTVHomeElements;
import com.quavilio.commons.HttpRobolectricRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpRobolectricRunner.class)
public class BTVHomeLoaderParserTest {

	private static final long HOUR = 60 * 60 * 1000L;

	private static BTVHomeElements parse(String json) {
		return new BTVHomeLoaderParser().onDataLoaderParser(null,
				new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), null, -1);
	}

	@Test
	public void missingOrWronglyTypedSectionsLeaveTheirListsEmpty() {
		BTVHomeElements elements = parse("{\"recents\":{},\"destacats\":\"none\",\"programacio\":[1]}");
		assertTrue(elements.getRecents().isEmpty());
		assertTrue(elements.getFeatureds().isEmpty());
		assertTrue(elements.getPrograms().isEmpty());

		// The number entry is skipped and the title-only entry kept, with a null date.
		elements = parse("{\"recents\":[7,{\"title\":\"Only a title\"}]}");
		assertEquals(1, elements.getRecents().size());
		assertEquals(null, elements.getRecents().get(0).getDate());
		assertTrue(parse("not json").getPrograms().isEmpty());
	}

	@Test
	public void programsAreSortedAndTheOneOnIsFoundStrictlyInsideItsTimes() {
		Date now = new Date();
		BTVHomeElements elements = parse(Feed.json(now));
		// The feed lists later, now and before in that order, yet parsing orders the programs by
		// start time.
		assertEquals("Lunch talk", elements.getPrograms().get(0).getTitle());
		assertEquals("Night music", elements.getPrograms().get(2).getTitle());

		// The feed's times are to the second
		long start = elements.getPrograms().get(1).getStart().getTime();
		// Bounds are strict: at exactly start neither the middle program nor Lunch talk, which
		// ends there, is on; start + 2 h + 1 s falls inside Night music, and start + 4 h is past
		// its end at start + 3 h.
		assertEquals(1, elements.getCurrentProgram(new Date(start + 1000)));
		assertEquals(-1, elements.getCurrentProgram(new Date(start)));
		assertEquals(2, elements.getCurrentProgram(new Date(start + 2 * HOUR + 1000)));
		assertEquals(-1, elements.getCurrentProgram(new Date(start + 4 * HOUR)));
	}

}

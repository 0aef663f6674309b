/*
 * Checks WildcardMatcher's rule for host names: a star matches any run, including an empty one, a
 * question mark matches exactly one character, the whole name must match, and a null name or
 * pattern gives false. The last two tests pin a question mark inside a segment between stars, for
 * this matcher and for WildCardMatcher alike.
 */
package com.braterio.logfaces.server.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The wildcard rule host mappings match host names with. */
class WildcardMatcherTest {

	private final WildcardMatcher matcher = new WildcardMatcher();

	@Test
	void starMatchesAnyRunAndQuestionMarkOneChar() {
		assertTrue(matcher.matches("LOOOOOOOOOOP", "LO*P"));
		// The question mark takes the second O, and the trailing star matches the empty rest.
		assertTrue(matcher.matches("LOOP", "LO?P*"));
		assertTrue(matcher.matches("web-01.example.com", "web-*.example.com"));
		assertTrue(matcher.matches("app.log", "*.log"));
		assertTrue(matcher.matches("abc", "ab?"));
		assertTrue(matcher.matches("anything", "*"));
	}

	@Test
	void refusesWhatThePatternDoesNotCover() {
		assertFalse(matcher.matches("app.log.1", "*.log"));
		assertFalse(matcher.matches("abcd", "ab?"));
		assertFalse(matcher.matches("db-01.example.com", "web-*"));
		assertFalse(matcher.matches(null, "*"));
		assertFalse(matcher.matches("x", null));
	}

	@Test
	void anInnerSegmentWithAQuestionMarkMustBeFound() {
		// The question mark matches the hyphen between web and 01.
		assertTrue(matcher.matches("web-01.example.com", "*web?01*"));
		assertFalse(matcher.matches("db-01.example.com", "*web?01*"));
	}

	@Test
	void theClientsMatcherAlsoMustFindAnInnerSegmentWithAQuestionMark() {
		WildCardMatcher client = new WildCardMatcher();
		assertTrue(client.matches("web-01.example.com", "*web?01*"));
		assertFalse(client.matches("db-01.example.com", "*web?01*"));
	}
}

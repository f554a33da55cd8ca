/*
 * Signs in, ticks two services on the booking list, continues, then checks the list size, the two
 * carried selections and the first two rows of the confirm screen's search.
 */
package com.fenvarix.cherrylash.bookonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookOnlineTest extends ScreenTest {

	@Test
	public void listsServicesAndSearchesTheTickedOnes() {
		signIn("c-list");
		BookConfirm screen = openFromList("Lash Fill with Anna", "Brow Tint with Maria");
		BookOnline list = (BookOnline) BookOnline.ctx;
		assertEquals(6, list.adapter.getCount());
		assertEquals("Classic Lash Set with Anna", list.adapter.getItem(0));
		// Only the two ticked rows reach BookConfirm's static selection list.
		assertEquals(2, BookConfirm.selectedApptsList.size());
		search(screen, 1, 0);
		List<String> rows = rows(screen);
		// contains skips the leading date and time, which rows() puts before the service.
		assertTrue(rows.get(0), rows.get(0).contains("| Lash Fill with Anna | $65"));
		assertTrue(rows.get(1), rows.get(1).contains("| Brow Tint with Maria | $25 [Book]"));
	}
}

/*
 * Fetches the news list from the local server's /inbox/list. It checks that a repeat call for the
 * same placement is answered without a new request, and that a forced refresh requests again and
 * reports a failure.
 */
package com.dradavex.ads;

import static com.dradavex.TestGame.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradavex.TestGame;
import com.dradavex.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
    @Test
    public void newsListIsFetchedOnceUntilRefreshed() throws Exception {
        // The local server answers /inbox/list with this body. The success message carries it back
        // with a trailing newline.
        LocalServer.inboxJson = "{\"news\":[{\"id\":3}]}";
        ExampleHost.startGame();
        BBBNewsList.getNewsListData("u1", null, "lang=en", false);
        // Of the null-placement call and this one, only one request reaches /inbox/list by the
        // time of the next count, and its body ends with this call's placement, user and extra
        // parameters.
        BBBNewsList.getNewsListData("u1", "inbox", "lang=en", false);
        ExampleHost.settle();
        assertTrue(told("newsListSucceeded", "{\"news\":[{\"id\":3}]}\n"));
        assertTrue(TestGame.requests("POST /inbox/list ").get(0).endsWith("&placement=inbox&user_id=u1&lang=en"));

        BBBNewsList.getNewsListData("u1", "inbox", "lang=en", false);
        ExampleHost.settle();
        // A third call with the same placement and refresh false makes no new request.
        assertEquals(1, TestGame.requests("POST /inbox/list ").size());

        LocalServer.inboxJson = null;
        // Passing true forces a new request. With inboxJson cleared, that request ends in
        // newsListFailed with an empty argument.
        BBBNewsList.getNewsListData("u1", "inbox", "lang=en", true);
        ExampleHost.settle();
        assertEquals(2, TestGame.requests("POST /inbox/list ").size());
        assertTrue(told("newsListFailed", ""));
    }
}

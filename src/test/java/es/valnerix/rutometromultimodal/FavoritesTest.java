/*
 * Tests favourite routes and stops kept by RutometroApplication: the numbers and fields they keep
 * across a restart, how stop types are kept apart, and how the Favorites screen lists, opens and
 * deletes them. A restart is imitated by a second application on the same base context, so only
 * what reached storage survives it. Opening a favourite route goes through Transit, and the test
 * waits for the calculated route.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.route.GeoAddress;
import app.route.Route;
import app.route.TransportStop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private RutometroApplication app;

    @Before
    public void setUp() throws Exception {
        Transit.start();
        // Robolectric gives each test a fresh application and storage, which is why the empty-list
        // test finds no favourites.
        app = (RutometroApplication) RuntimeEnvironment.getApplication();
    }

    /** The app as it starts again, reading what the last run stored. */
    private RutometroApplication restarted() {
        // attachBaseContext is protected, so an anonymous subclass calls it in its initializer,
        // handing the new object the first app's base context and with it the same shared
        // preferences.
        return new RutometroApplication() {
            {
                attachBaseContext(app.getBaseContext());
            }
        };
    }

    /**
     * Both ends carry a lower-case way, and the route has mode 2 and a mutable list of two
     * transports, all read back after restarts and in the row labels.
     */
    private static Route route(String name) {
        GeoAddress from = new GeoAddress("Madrid 120", 674350, 4612950);
        from.setWay("avenida");
        GeoAddress to = new GeoAddress("Aragón 8", 676460, 4612680);
        to.setWay("plaza");
        return new Route(from, to, name, 2, new ArrayList<String>(Arrays.asList("BUS", "TRAM")));
    }

    private static List<String> names(List<Route> routes) {
        List<String> names = new ArrayList<String>();
        for (Route r : routes) {
            names.add(r.getRouteNum() + " " + r.getName());
        }
        return names;
    }

    @Test
    public void favouriteRoutesKeepTheirNumberOrderAcrossRestartsAndDeletions() {
        app.addFavoriteRoute(route("Casa"));
        app.addFavoriteRoute(route("Trabajo"));
        app.addFavoriteRoute(route("Piscina"));
        // Removes route 2, Trabajo; the remaining routes keep their numbers 1 and 3.
        app.removeFavoriteRoute(app.getFavoriteRoutes().get(1));
        RutometroApplication again = restarted();
        assertEquals(Arrays.asList("1 Casa", "3 Piscina"), names(again.getFavoriteRoutes()));
        // The next number is one past the highest kept, giving 4; the count plus one would repeat
        // Piscina's 3.
        again.addFavoriteRoute(route("Mercado"));
        assertEquals(Arrays.asList("1 Casa", "3 Piscina", "4 Mercado"), names(restarted().getFavoriteRoutes()));
        Route mercado = restarted().getFavoriteRoutes().get(2);
        // Mode and transports come back unchanged from storage.
        assertEquals(2, mercado.getMode());
        assertEquals(Arrays.asList("BUS", "TRAM"), mercado.getTransports());
    }

    @Test
    public void aFavouriteStopKeepsItsTypeThroughItsKeyPrefix() {
        app.addFavoriteStop(new TransportStop("TRAM", "1304", "Plaza España", "Tranvía"));
        app.addFavoriteStop(new TransportStop("RURAL", "501", "Paseo Pamplona", ""));
        app.addFavoriteStop(new TransportStop("BUS", "104", "Plaza España", ""));
        // The stored key for tram stop 1304 puts a prefix before the post number, and the same
        // post under another type is a different favourite, as the false check for 104 as TRAM
        // shows.
        assertTrue(app.getSharedPreferences("FavoriteStops", Context.MODE_PRIVATE).contains("TDZ_1304_address"));
        RutometroApplication again = restarted();
        assertTrue(again.hasFavoriteStop("1304", "TRAM"));
        assertTrue(again.hasFavoriteStop("501", "RURAL"));
        assertTrue(again.hasFavoriteStop("104", "BUS"));
        assertFalse(again.hasFavoriteStop("104", "TRAM"));
    }

    @Test
    public void theListsShowTheFavouritesOrTheirEmptyTexts() {
        Favorites empty = Robolectric.buildActivity(Favorites.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.favoriteRoutes_noRoutesText).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.favoriteStops_noStopsText).getVisibility());

        app.addFavoriteRoute(route("Casa"));
        // A route with an empty name is labelled by its ends instead: each way capitalised before
        // its address, the two joined by " -" and a line break.
        app.addFavoriteRoute(route(""));
        app.addFavoriteStop(new TransportStop("TRAM", "1304", "Plaza España", "Tranvía"));
        Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
        ViewGroup routes = favorites.findViewById(R.id.favoriteRoutes_list);
        assertEquals("Casa", text(routes.getChildAt(0)));
        assertEquals("Avenida Madrid 120 -\nPlaza Aragón 8", text(routes.getChildAt(1)));
        ViewGroup stops = favorites.findViewById(R.id.favoriteStops_list);
        assertEquals(1, stops.getChildCount());
        assertEquals(View.VISIBLE, stops.getChildAt(0).findViewById(R.id.favorite_transport_icon).getVisibility());
        assertEquals(View.GONE, favorites.findViewById(R.id.favoriteRoutes_noRoutesText).getVisibility());

        favorites.findViewById(R.id.favorites_upButton).performClick();
        assertEquals(Welcome.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.favorite_item)).getText().toString();
    }

    @Test
    public void aFavouriteRouteIsRecalculatedAndAStopOpensItsTimes() throws Exception {
        app.addFavoriteRoute(route("Casa"));
        app.addFavoriteStop(new TransportStop("BUS", "104", "Plaza España", ""));
        Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
        ((ViewGroup) favorites.findViewById(R.id.favoriteRoutes_list)).getChildAt(0).performClick();
        // The route is calculated before RouteViewer starts, so the test waits for a started
        // activity and then checks the app's route was parsed, has stages, and has type 2, the
        // mode the favourite stored.
        Transit.waitFor(() -> shadowOf(favorites).peekNextStartedActivity() != null);
        assertEquals(RouteViewer.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
        app.route.GeoJsonRoute loaded = app.getRoute();
        assertTrue(loaded.parsed);
        assertEquals(2, loaded.routeType);
        assertFalse(loaded.stagesById.isEmpty());

        ((ViewGroup) favorites.findViewById(R.id.favoriteStops_list)).getChildAt(0).performClick();
        Intent times = shadowOf(favorites).getNextStartedActivity();
        assertEquals(StopWaitTimes.class.getName(), times.getComponent().getClassName());
        assertEquals("104", times.getStringExtra(favorites.getString(R.string.constant_stopWaitTimes_stopPost)));
    }

    @Test
    public void deletingAsksAndThenRemovesTheFavourite() throws Exception {
        app.addFavoriteRoute(route("Casa"));
        app.addFavoriteStop(new TransportStop("RURAL", "501", "Paseo Pamplona", ""));
        Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
        ViewGroup routes = favorites.findViewById(R.id.favoriteRoutes_list);
        // Each row has its own delete button; removal only happens after the confirmation's
        // positive button, and the row count and a restart then show it gone.
        routes.getChildAt(0).findViewById(R.id.delete_favorite_button).performClick();
        AlertDialog ask = Transit.waitForAlert(favorites.getString(R.string.favoriteRoute_deleteDialog_msg));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Transit.waitFor(() -> routes.getChildCount() == 0);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.favoriteRoutes_noRoutesText).getVisibility());
        assertTrue(restarted().getFavoriteRoutes().isEmpty());

        ViewGroup stops = favorites.findViewById(R.id.favoriteStops_list);
        stops.getChildAt(0).findViewById(R.id.delete_favorite_button).performClick();
        Transit.waitForAlert(favorites.getString(R.string.favoriteStop_deleteDialog_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Transit.waitFor(() -> stops.getChildCount() == 0);
        // Checking by post and type after a restart shows the stop was removed from storage, not
        // just from the list.
        assertFalse(restarted().hasFavoriteStop("501", "RURAL"));
    }
}

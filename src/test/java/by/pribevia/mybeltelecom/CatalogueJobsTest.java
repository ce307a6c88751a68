/*
 * Drives the app under Robolectric through the tariff catalogue, the address wizard that orders a
 * service (as a user and as a guest), the full request form, and the map screen. It checks what
 * each screen shows and the order JSON recorded in the state that AppHost.standinState returns.
 * Each step taps real views, then waits with AppHost.waitFor or advances the paused main looper
 * with idle, so posted work and delayed messages run before the next check. Each order test reads
 * orders().size() before sending, so get(before) is the order that tap added. The map test gives
 * MapFragment a GoogleMap whose delegate is the PlayServicesMap proxy, which records the camera
 * and markers and fires the listeners it stored.
 */
package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.activities.BaseActivity;
import by.pribevia.mybeltelecom.activities.LoginActivity;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.fragments.main.ContractsFragment;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.data.LocalData;
import by.pribevia.mybeltelecom.dialogs.ActionRegionFragmentDialog;
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog;
import by.pribevia.mybeltelecom.fragments.add_service.AddServiceFragment;
import by.pribevia.mybeltelecom.fragments.add_service.SelectCategoryFragment;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceDetailsFragment0R;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceDetailsFragment1D;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceDetailsFragment2C;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceDetailsFragment3S;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceDetailsFragment4H;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceDetailsFragment5F;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceFragment;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceFullFragment;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceShortFragment;
import by.pribevia.mybeltelecom.fragments.main.MapFragment;
import by.pribevia.mybeltelecom.fragments.main.tariffs.TariffsDetailsFragment;
import by.pribevia.mybeltelecom.fragments.main.tariffs.TariffsFragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The map, the tariff catalogue and the order of a new service, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueJobsTest {
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    /**
     * Opens the tariffs screen from the drawer and waits for five groups. Group 0 leads to the
     * individual tariff page. Its rows must include the two listed tariffs and leave out the two
     * named in the assertFalse. The second tab switches to the page whose IS_CORP argument is 1.
     */
    @Test
    public void tariffCatalogueShowsGroupsPagesAndDetails() throws Exception {
        MainActivity main = openMain("375291234567", "secret1");
        main.getNavigationView().getMenu().performIdentifierAction(R.id.tariffs, 0);
        AppHost.waitFor("tariffs screen", () -> current(main) instanceof TariffsFragment);
        RecyclerView groups = current(main).getView().findViewById(R.id.recyclerView);
        // The count of 5 is the number of groups the server data holds; any other count keeps
        // waitFor polling until it gives up.
        AppHost.waitFor("groups listed", () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 5);
        AppHost.show(main, "catalogue-1-groups");
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).containsAll(List.of("Интернет", "Домашний интернет", "Телевидение")));

        click(groups, 0, R.id.cell);
        RecyclerView individual = tariffList(main, false);
        AppHost.waitFor("individual tariffs", () -> rowTexts(individual).contains("Домашний 50"));
        AppHost.show(main, "catalogue-2-individual");
        List<String> rows = rowTexts(individual);
        assertTrue(rows.toString(), rows.containsAll(List.of("Домашний 50", "25.00 руб.", "Домашний 500", "45.00 руб.")));
        // rowTexts interleaves names and prices, so one contains check covers both kinds of text.
        assertFalse("the archival and corporate tariffs are not offered here", rows.contains("Домашний 10") || rows.contains("Бизнес Старт"));

        current(main).getView().findViewById(R.id.secondTab).performClick();
        RecyclerView corporate = tariffList(main, true);
        AppHost.waitFor("corporate tariffs", () -> rowTexts(corporate).contains("Бизнес Старт"));
        AppHost.show(main, "catalogue-3-corporate");
        // subList(0, 2) is the name and price of the first corporate row.
        assertEquals(List.of("Бизнес Старт", "60.00 руб."), rowTexts(corporate).subList(0, 2));

        // a tariff's details open under its row, with the order button
        current(main).getView().findViewById(R.id.firstTab).performClick();
        click(individual, 1, R.id.cell);
        // Gives the row's expand step 300 ms of looper time before the collapsedView visibility is
        // read.
        idle(300);
        AppHost.show(main, "catalogue-4-details");
        View row = individual.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.collapsedView).getVisibility());
        assertEquals("Безлимитный интернет до 100 Мбит/с", ((TextView) row.findViewById(R.id.description)).getText().toString());
        row.findViewById(R.id.addService).performClick();
        AppHost.waitFor("address wizard", () -> current(main) instanceof EnableServiceFragment);
    }

    /**
     * Walks the wizard's pages in order: region, district, city, street, house and flat. It then
     * sends the short request and checks each field of the recorded order. The short form must
     * already show the logged-in user's name and the phone number without its 375 prefix.
     */
    @Test
    public void userOrdersServiceThroughTheAddressWizard() throws Exception {
        MainActivity main = openMain("375291234567", "secret1");
        main.getNavigationView().getMenu().performIdentifierAction(R.id.add_service, 0);
        EnableServiceFragment wizard = chooseTariff(main, "Домашний 100");
        AppHost.show(main, "order-1-regions");
        pick(wizard, EnableServiceDetailsFragment0R.class, "Брестская область");
        pick(wizard, EnableServiceDetailsFragment1D.class, "Брестский район");
        pick(wizard, EnableServiceDetailsFragment2C.class, "Брест");
        // Done on the city field keeps the picked city
        EditText city = page(wizard, EnableServiceDetailsFragment2C.class).getView().findViewById(R.id.edt_input_adds);
        city.setText("Брест");
        // onEditorAction with IME_ACTION_DONE stands for the keyboard's Done key, with the field
        // set to the city that was already picked.
        city.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pick(wizard, EnableServiceDetailsFragment3S.class, "ул. Советская");
        AppHost.show(main, "order-2-houses");
        pick(wizard, EnableServiceDetailsFragment4H.class, "10");
        EditText flat = page(wizard, EnableServiceDetailsFragment5F.class).getView().findViewById(R.id.edt_input_adds);
        flat.setText("12");
        page(wizard, EnableServiceDetailsFragment5F.class).getView().findViewById(R.id.bt_send_csa).performClick();
        AppHost.waitFor("short request", () -> current(main) instanceof EnableServiceShortFragment);
        AppHost.show(main, "order-3-short");
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).containsAll(List.of("Иван Петров", "291234567")));

        int before = orders().size();
        current(main).getView().findViewById(R.id.bt_send_csa_short).performClick();
        InfoFragmentDialog sent = infoDialog(main, "Заявка отправлена");
        // Index before is the first entry added after the snapshot, that is, the order this click
        // sent.
        JsonObject order = orders().get(before);
        assertEquals("Брест, ул. Советская, д.10, кв.12", order.get("description").getAsString());
        assertEquals(500004, order.get("id_house_csa").getAsInt());
        assertEquals(201, order.get("id_locality").getAsInt());
        assertEquals("10", order.get("id_service").getAsString());
        assertEquals("2", order.get("id_tariff").getAsString());
        assertEquals("375291234567", order.get("phoneNum").getAsString());
        assertEquals("1", order.get("_user_id").getAsString());

        // Closing the success dialog starts a MainActivity, which follow waits for.
        sent.getView().findViewById(R.id.ok).performClick();
        AppHost.follow(main, MainActivity.class);
    }

    /**
     * As a guest, the short form starts with the send button disabled. It becomes enabled once a
     * name and a phone are typed. The recorded order carries those two values and a JSON null user
     * id.
     */
    @Test
    public void guestOrdersServiceInMinskWithTheShortRequest() throws Exception {
        MainActivity main = openGuest();
        main.getNavigationView().getMenu().performIdentifierAction(R.id.add_service, 0);
        EnableServiceFragment wizard = chooseTariff(main, "Домашний 50");
        // a city picked in another region and the region changed on its tab: that city is not sent
        pick(wizard, EnableServiceDetailsFragment0R.class, "Брестская область");
        pick(wizard, EnableServiceDetailsFragment1D.class, "Брестский район");
        pick(wizard, EnableServiceDetailsFragment2C.class, "Брест");
        ((ViewGroup) ((ViewGroup) wizard.getView().findViewById(R.id.addsTabs)).getChildAt(0)).getChildAt(0).performClick();
        idle(200);
        // the city of Minsk has no districts: the wizard goes on to its streets
        pick(wizard, EnableServiceDetailsFragment0R.class, "Минск");
        pick(wizard, EnableServiceDetailsFragment3S.class, "пр-т Независимости");
        pick(wizard, EnableServiceDetailsFragment4H.class, "95");
        AppHost.show(main, "guest-1-houses");
        // No flat is typed here, and the order then carries flat as an empty string.
        page(wizard, EnableServiceDetailsFragment5F.class).getView().findViewById(R.id.bt_send_csa).performClick();
        AppHost.waitFor("short request", () -> current(main) instanceof EnableServiceShortFragment);
        View form = current(main).getView();
        View send = form.findViewById(R.id.bt_send_csa_short);
        assertFalse(send.isEnabled());
        ((EditText) form.findViewById(R.id.edtFIOShort)).setText("Анна Гость");
        ((EditText) form.findViewById(R.id.edtPhoneExtraShort)).setText("447001122");
        assertTrue(send.isEnabled());
        AppHost.show(main, "guest-2-short");

        int before = orders().size();
        send.performClick();
        infoDialog(main, "Заявка отправлена");
        JsonObject order = orders().get(before);
        assertEquals("Минск, пр-т Независимости, д.95", order.get("description").getAsString());
        assertFalse(order.has("id_locality"));
        assertEquals("", order.get("flat").getAsString());
        assertEquals("Анна Гость", order.get("contactName").getAsString());
        // Typed as 447001122 but sent as 375447001122: the app adds the country prefix.
        assertEquals("375447001122", order.get("phoneNum").getAsString());
        assertEquals("1", order.get("id_tariff").getAsString());
        assertTrue(order.get("_user_id").isJsonNull());
    }

    /**
     * Picks group 1 and the Смарт ZALA row, which opens the full request form instead of the
     * address wizard. The send button stays disabled while the personal number fails the app's
     * format check. The region chosen in the region dialog is sent as branch.
     */
    @Test
    public void smartZalaIsOrderedWithTheFullRequest() throws Exception {
        // a user without contracts who orders the smart-TV tariff fills the full request
        MainActivity main = openMain("375296660055", "secret5");
        main.getNavigationView().getMenu().performIdentifierAction(R.id.tariffs, 0);
        AppHost.waitFor("tariffs screen", () -> current(main) instanceof TariffsFragment);
        RecyclerView groups = current(main).getView().findViewById(R.id.recyclerView);
        AppHost.waitFor("groups listed", () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 5);
        click(groups, 1, R.id.cell);
        RecyclerView tv = tariffList(main, false);
        AppHost.waitFor("tv tariffs", () -> rowTexts(tv).contains("Смарт ZALA"));
        // rowTexts holds a name and a price per row, so half the name's index is its row. For
        // example, a name at index 4 is row 2.
        int row = rowTexts(tv).indexOf("Смарт ZALA") / 2;
        click(tv, row, R.id.cell);
        click(tv, row, R.id.addService);
        AppHost.waitFor("full request", () -> current(main) instanceof EnableServiceFullFragment);
        View form = current(main).getView();
        ((EditText) form.findViewById(R.id.edtFirstNameFull)).setText("Марина");
        ((EditText) form.findViewById(R.id.edtSecondNameFull)).setText("Ковалёва");
        ((EditText) form.findViewById(R.id.edtEmailFull)).setText("marina@example.by");
        EditText personal = form.findViewById(R.id.edtPersonalNumFull);
        View send = form.findViewById(R.id.bt_send_csa_full);
        // the code's check of the personal number's form
        personal.setText("31401850001PB7");
        assertEquals("Проверьте правильность личного номера", personal.getError().toString());
        assertFalse(send.isEnabled());
        // Both values have 14 characters and differ only in the eighth, a digit in the first and
        // the letter A in the second. Only the letter form passes.
        personal.setText("3140185A001PB7");
        assertTrue(send.isEnabled());

        EnableServiceFullFragment full = (EnableServiceFullFragment) current(main);
        // The full form's dialog is non-null only after the regions are fetched, so the region
        // field is tapped only after that.
        AppHost.waitFor("regions fetched", () -> full.getDialog() != null);
        form.findViewById(R.id.edtRegionFull).performClick();
        ActionRegionFragmentDialog[] regions = new ActionRegionFragmentDialog[1];
        AppHost.waitFor("regions dialog", () -> {
            // The dialog may be a child fragment, so every level is searched through all().
            for (Fragment f : all(main.getSupportFragmentManager()))
                if (f instanceof ActionRegionFragmentDialog && f.getView() != null) regions[0] = (ActionRegionFragmentDialog) f;
            return regions[0] != null;
        });
        RecyclerView list = regions[0].getView().findViewById(R.id.rvRegions);
        layout(list);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 of the three regions is Брестская область, as the next assertion on the field's
        // text shows.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lnrWidgetContract).performClick();
        idle(200);
        assertEquals("Брестская область", ((TextView) form.findViewById(R.id.edtRegionFull)).getText().toString());
        AppHost.show(main, "zala-1-full");

        int before = orders().size();
        send.performClick();
        infoDialog(main, "Заявка отправлена");
        JsonObject order = orders().get(before);
        assertEquals("3140185A001PB7", order.get("personal_number").getAsString());
        assertEquals("Ковалёва", order.get("last_name").getAsString());
        assertEquals(2, order.get("branch").getAsInt());

        // the phone is turned while the regions are shown: the app comes back on its start screen
        form.findViewById(R.id.edtRegionFull).performClick();
        idle(200);
        // recreate() rebuilds the activity while the regions dialog is open. The test expects the
        // rebuilt activity to show ContractsFragment rather than the form.
        MainActivity turned = AppHost.controller(main).recreate().get();
        AppHost.waitFor("start screen", () -> current(turned) instanceof ContractsFragment);
    }

    /**
     * Picks a region, district and city, then types two street names that the street page refuses,
     * each with its own toast. It then sends from the flat page with no street or house picked.
     * The refusal dialog's OK returns the wizard's ViewPager to page 0, and no order is recorded.
     */
    @Test
    public void wizardRefusesAnAddressWithAMissingPart() throws Exception {
        MainActivity main = openMain("375291234567", "secret1");
        main.getNavigationView().getMenu().performIdentifierAction(R.id.add_service, 0);
        EnableServiceFragment wizard = chooseTariff(main, "Домашний 50");
        pick(wizard, EnableServiceDetailsFragment0R.class, "Минская область");
        pick(wizard, EnableServiceDetailsFragment1D.class, "Борисовский район");
        pick(wizard, EnableServiceDetailsFragment2C.class, "Борисов");

        // a street that is not in the list is not taken, with the code's own texts
        View streets = page(wizard, EnableServiceDetailsFragment3S.class).getView();
        AppHost.waitFor("streets of Борисов", () -> ((RecyclerView) streets.findViewById(R.id.rv_adds)).getAdapter() != null);
        EditText street = streets.findViewById(R.id.edt_input_adds);
        street.setText("Гаг");
        street.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Гаг is not an entry of the list, so Done gives this toast rather than moving on.
        assertEquals("Выберите значение из списка", ShadowToast.getTextOfLatestToast());
        street.setText("Ленина");
        street.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("По этому адресу подключение недоступно", ShadowToast.getTextOfLatestToast());

        // sending from the flat page without a street and a house is refused, and the wizard starts over
        int before = orders().size();
        page(wizard, EnableServiceDetailsFragment5F.class).getView().findViewById(R.id.bt_send_csa).performClick();
        InfoFragmentDialog refused = infoDialog(main, "По этому адресу подключение недоступно");
        refused.getView().findViewById(R.id.ok).performClick();
        idle(200);
        // Page 0 of viewPagerAddresses is the region page, where the wizard starts again.
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) wizard.getView().findViewById(R.id.viewPagerAddresses)).getCurrentItem());
        assertTrue(current(main) instanceof EnableServiceFragment);
        assertEquals(before, orders().size());
    }

    /**
     * Without Play services, the drawer has no map item, but starting MainActivity with
     * NEED_CHOOSE_FRAGMENT set to R.id.map opens MapFragment. The test then calls onMapReady with
     * the proxy map and taps a service centre's marker. The info panel's texts and the tel: intent
     * of the call button must match. After that, the hot spot markers are checked at two camera
     * positions.
     */
    @Test
    public void mapShowsServiceCentresAndTheHotSpotsOfTheArea() throws Exception {
        MainActivity main = openMain("375291234567", "secret1");
        // without Play services the drawer offers no map; the app's own chooser still opens it
        assertNull(main.getNavigationView().getMenu().findItem(R.id.map));
        main.startActivity(new Intent(main, MainActivity.class).putExtra(BaseActivity.NEED_CHOOSE_FRAGMENT, R.id.map));
        // startActivity only records the intent under Robolectric; follow takes the next started
        // MainActivity.
        MainActivity map = AppHost.follow(main, MainActivity.class);
        AppHost.waitFor("map screen", () -> current(map) instanceof MapFragment);
        MapFragment screen = (MapFragment) current(map);
        idle(500);
        AppHost.show(map, "map-1-no-play-services");
        assertTrue(AppHost.texts(map).toString(), AppHost.texts(map).containsAll(List.of("Сервисные центры", "Точки Wi-Fi")));

        // from here on Play services would draw: the map it hands over when ready
        PlayServicesMap play = new PlayServicesMap();
        screen.onMapReady(play.map());
        // Three service centres must be added as markers through addMarker.
        AppHost.waitFor("service centres on the map", () -> play.markers.size() == 3);
        play.tapMarkerAt(53.9006, 27.559);
        idle(500);
        AppHost.show(map, "map-2-centre");
        assertEquals("Сервисный центр «Центральный»", ((TextView) screen.getView().findViewById(R.id.title)).getText().toString());
        // Each schedule and phone line ends in a space and a newline, including the last one.
        assertEquals("Пн-Пт 08:00-20:00 \nСб 09:00-17:00 \n", ((TextView) screen.getView().findViewById(R.id.schedule)).getText().toString());
        assertEquals("+375172171000 \n123 \n", ((TextView) screen.getView().findViewById(R.id.phone)).getText().toString());
        screen.getView().findViewById(R.id.call).performClick();
        assertEquals("tel:+375172171000", shadowOf(map).getNextStartedActivity().getData().toString());

        // hot spots of the area shown: the whole country, with the close ones merged by the server
        screen.getView().findViewById(R.id.hotspot).performClick();
        // Three hot spot titles are expected at the starting camera, zoom 2 at 0,0.
        AppHost.waitFor("hot spots on the map", () -> play.titles().size() == 3);
        // Titles have the form title@lat,lng from titles(), so startsWith checks the title and the
        // start of the latitude together.
        assertTrue(play.titles().toString(), play.titles().stream().anyMatch(t -> t.startsWith("6@53.8")));
        // zoomed in on the city centre, the single spots of that area are fetched
        play.zoom = 15;
        play.target = new LatLng(53.9023, 27.5619);
        idle(3100); // the screen refetches at most once in 3 s
        // Moving the camera by hand doesn't post an idle event, so the listener the app set is
        // fired directly.
        play.fire("setOnCameraIdleListener", null);
        AppHost.waitFor("spots of the centre", () -> play.titles().stream().anyMatch(t -> t.startsWith("operator_free@53.902")));
    }

    /**
     * What Play services would give the app here: the map's renderer, without drawing. It keeps the camera and the
     * markers the app adds, and fires the map's listeners as the map does when the camera stops or a marker is tapped.
     */
    private static final class PlayServicesMap implements InvocationHandler {
        /**
         * Keyed by each marker proxy, with the options passed to addMarker. Insertion order makes
         * titles() list markers in the order they were added.
         */
        final Map<Object, MarkerOptions> markers = new LinkedHashMap<>();
        /**
         * The last listener passed to each setOn... setter, keyed by the setter's name. A later
         * call to the same setter replaces it.
         */
        final Map<String, Object> listeners = new HashMap<>();
        LatLng target = new LatLng(0, 0);
        /**
         * Tests set target and zoom directly to move the view. getCameraPosition and visible()
         * read them back.
         */
        float zoom = 2;

        /**
         * Reflectively passes a proxy to the static zza methods of CameraUpdateFactory and of
         * BitmapDescriptorFactory. With those proxies in place, a camera update built later holds
         * the pair of its factory method's name and arguments, which invoke unwraps. Must run
         * before the app builds any update or icon.
         */
        PlayServicesMap() throws Exception {
            // the factories MapsInitializer would hand over: an update or an icon is the call that made it
            InvocationHandler made = (proxy, m, args) -> m.getReturnType() == IObjectWrapper.class
                    ? ObjectWrapper.wrap(new Object[] {m.getName(), args}) : null;
            CameraUpdateFactory.class.getMethod("zza", ICameraUpdateFactoryDelegate.class).invoke(null, proxy(ICameraUpdateFactoryDelegate.class, made));
            Class<?> icons = Class.forName("com.google.android.gms.internal.maps.zze");
            BitmapDescriptorFactory.class.getMethod("zza", icons).invoke(null, proxy(icons, made));
        }

        /**
         * The GoogleMap routes its calls to the IGoogleMapDelegate proxy, which this instance's
         * invoke answers.
         */
        GoogleMap map() {
            return new GoogleMap(proxy(IGoogleMapDelegate.class, this));
        }

        /**
         * The checks run in order, and the first one that matches returns. Calls to any other
         * method with a primitive return get 0 or false; anything else gets null. A call to any
         * setOn... method with one argument stores that argument as the listener.
         */
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getCameraPosition")) return new CameraPosition(target, zoom, 0, 0);
            if (name.startsWith("moveCamera") || name.startsWith("animateCamera")) {
                // update is the [method name, args] pair made by the constructor's handler.
                Object[] update = (Object[]) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                Object[] a = (Object[]) update[1];
                // Only newLatLngZoom changes the zoom. Every update kind reaches the next line,
                // which reads the first argument as the new target.
                if (update[0].equals("newLatLngZoom")) zoom = (Float) a[1];
                target = (LatLng) a[0];
                // Posted rather than called, so the idle listener runs after moveCamera returns,
                // at the next looper idle, as a map does once the camera stops.
                new Handler(Looper.getMainLooper()).post(() -> fire("setOnCameraIdleListener", null));
                return null;
            }
            // The projection is a proxy whose only answer is getVisibleRegion, computed from the
            // current target and zoom.
            if (name.equals("getProjection")) return proxy(IProjectionDelegate.class, (p, pm, pa) -> pm.getName().equals("getVisibleRegion") ? visible() : null);
            // Methods returning an interface, such as getUiSettings, get a proxy that answers null
            // to everything, so the app can call on them without failing.
            if (name.equals("getUiSettings") || m.getReturnType().isInterface()) {
                if (name.equals("addMarker")) {
                    // The marker proxy's calls go to marker(), with the proxy itself as self.
                    Object marker = proxy(m.getReturnType(), (p, mm, ma) -> marker(p, mm, ma));
                    markers.put(marker, (MarkerOptions) args[0]);
                    return marker;
                }
                return proxy(m.getReturnType(), (p, mm, ma) -> null);
            }
            // clear empties the recorded markers, so titles() then lists only the markers added
            // afterwards.
            if (name.equals("clear")) markers.clear();
            if (name.startsWith("setOn") && args != null && args.length == 1) listeners.put(name, args[0]);
            return defaultOf(m.getReturnType());
        }

        /**
         * The markers map holds these proxies as keys, and a proxy also passes hashCode and equals
         * to this handler. An int method with no arguments gives the identity hash, and a boolean
         * method with one argument gives identity equality. That keeps containsKey and remove
         * working; without it, every proxy would hash to 0 and never equal itself.
         */
        private Object marker(Object self, Method m, Object[] args) {
            // A marker removed from the map reports no position.
            if (m.getName().equals("getPosition")) return markers.containsKey(self) ? markers.get(self).getPosition() : null;
            if (m.getName().equals("setPosition") && markers.containsKey(self)) markers.get(self).position((LatLng) args[0]);
            if (m.getName().equals("remove")) markers.remove(self);
            // Identity-based id, such as m12345678, stable for as long as the proxy lives.
            if (m.getName().equals("getId")) return "m" + System.identityHashCode(self);
            if (m.getReturnType() == boolean.class && args != null && args.length == 1) return self == args[0];
            if (m.getReturnType() == int.class && args == null) return System.identityHashCode(self);
            return defaultOf(m.getReturnType());
        }

        /** The part of the world a 360 x 500 dp screen shows at this zoom. */
        private VisibleRegion visible() {
            double lngSpan = 360 / Math.pow(2, zoom) * 360 / 256, latSpan = lngSpan * 500 / 360 * Math.cos(Math.toRadians(target.latitude));
            LatLng sw = new LatLng(target.latitude - latSpan / 2, target.longitude - lngSpan / 2);
            LatLng ne = new LatLng(target.latitude + latSpan / 2, target.longitude + lngSpan / 2);
            return new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude), new LatLng(ne.latitude, sw.longitude), ne, new LatLngBounds(sw, ne));
        }

        /** Calls the app's listener that the map was given under that setter, as the map does. */
        Object fire(String setter, Object arg) {
            Object stub = listeners.get(setter);
            if (stub == null) return null;
            try {
                for (Field f : stub.getClass().getDeclaredFields()) {
                    if (f.getType().getEnclosingClass() != GoogleMap.class || !f.getType().isInterface()) continue;
                    f.setAccessible(true);
                    Method call = f.getType().getDeclaredMethods()[0];
                    return arg == null ? call.invoke(f.get(stub)) : call.invoke(f.get(stub), arg);
                }
            } catch (Exception e) {
                // Reflection failures surface as test failures with the cause kept.
                throw new AssertionError(e);
            }
            throw new AssertionError("no listener in " + stub);
        }

        /** A tap on the marker the app added at that place. */
        void tapMarkerAt(double lat, double lng) {
            for (Map.Entry<Object, MarkerOptions> e : new ArrayList<>(markers.entrySet()))
                if (Math.abs(e.getValue().getPosition().latitude - lat) < 1e-4 && Math.abs(e.getValue().getPosition().longitude - lng) < 1e-4) {
                    // The key is the proxy made for addMarker's return type, which is the type the
                    // Marker constructor takes.
                    fire("setOnMarkerClickListener", new Marker((com.google.android.gms.internal.maps.zzt) e.getKey()));
                    return;
                }
            throw new AssertionError("no marker at " + lat + "," + lng + " in " + titles());
        }

        /**
         * One title@lat,lng string per marker, in insertion order, built from a copy of the
         * values.
         */
        List<String> titles() {
            List<String> out = new ArrayList<>();
            for (MarkerOptions o : new ArrayList<>(markers.values())) out.add(o.getTitle() + "@" + o.getPosition().latitude + "," + o.getPosition().longitude);
            return out;
        }

        @SuppressWarnings("unchecked")
        private static <T> T proxy(Class<T> type, InvocationHandler handler) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
        }

        /**
         * Only the primitive types the delegates' methods return here get a value; for any other
         * primitive return, the null would make the proxy throw.
         */
        private static Object defaultOf(Class<?> type) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            return null;
        }
    }

    // ---- helpers ----

    private static Fragment current(MainActivity main) {
        // The fragment currently in the main container, or null before one is attached.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Stores a login token for the phone and password, so the splash goes on to MainActivity
     * instead of the login screen.
     */
    private static MainActivity openMain(String phone, String password) throws Exception {
        AppHost.storeToken(phone, password);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return AppHost.follow(splash, MainActivity.class);
    }

    /**
     * Marks the first launch as done, so the splash leads to LoginActivity. The 1000 ms idle lets
     * the login screen settle before the guest button is tapped.
     */
    private static MainActivity openGuest() throws Exception {
        LocalData.INSTANCE.firstLaunchLoaded();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity login = AppHost.follow(splash, LoginActivity.class);
        idle(1000);
        login.findViewById(R.id.guest).performClick();
        return AppHost.follow(login, MainActivity.class);
    }

    /**
     * Copies the state's private orders list while holding the state's lock, so the caller gets a
     * snapshot that later orders don't change. Indexes in the copy match those of later copies,
     * since orders are only read here by position.
     */
    private static List<JsonObject> orders() throws Exception {
        Object st = AppHost.standinState();
        java.lang.reflect.Field orders = st.getClass().getDeclaredField("orders");
        orders.setAccessible(true);
        synchronized (st) {
            return new ArrayList<>((List<JsonObject>) orders.get(st));
        }
    }

    /** Category, then the tariff's row and its order button, as on the "add service" screen. */
    private static EnableServiceFragment chooseTariff(MainActivity main, String tariff) {
        // Waits for the add service screen, then for the category list. It always opens category
        // 0, so the tariff named must be in that category. The 1000 ms idle gives the tariff list
        // time to settle before the row index is taken from rowTexts.
        AppHost.waitFor("add service", () -> current(main) instanceof AddServiceFragment);
        current(main).getView().findViewById(R.id.addService).performClick();
        AppHost.waitFor("categories", () -> current(main) instanceof SelectCategoryFragment);
        RecyclerView groups = current(main).getView().findViewById(R.id.recyclerView);
        AppHost.waitFor("groups listed", () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() > 0);
        click(groups, 0, R.id.cell);
        RecyclerView tariffs = tariffList(main, false);
        AppHost.waitFor(tariff + " listed", () -> rowTexts(tariffs).contains(tariff));
        idle(1000);
        int row = rowTexts(tariffs).indexOf(tariff) / 2;
        click(tariffs, row, R.id.cell);
        click(tariffs, row, R.id.addService);
        AppHost.waitFor("address wizard", () -> current(main) instanceof EnableServiceFragment);
        return (EnableServiceFragment) current(main);
    }

    /**
     * Waits for a TariffsDetailsFragment with a view whose IS_CORP argument is 1 exactly when
     * corporate is true. If several match, the last in the manager's order is returned.
     */
    private static RecyclerView tariffList(MainActivity main, boolean corporate) {
        TariffsDetailsFragment[] found = new TariffsDetailsFragment[1];
        AppHost.waitFor("tariff page", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof TariffsDetailsFragment && f.getView() != null && (f.getArguments().getInt("IS_CORP") == 1) == corporate)
                    found[0] = (TariffsDetailsFragment) f;
            return found[0] != null;
        });
        return found[0].getView().findViewById(R.id.recyclerView);
    }

    /** Names and prices of the rows shown, in order. */
    private static List<String> rowTexts(RecyclerView list) {
        // Lays the list out first, so the children read are those of the current adapter data.
        // Children are read in child order, two texts per row.
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tariffName)).getText().toString());
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.price)).getText().toString());
        }
        return out;
    }

    /**
     * Searches the wizard's child fragments only, and returns the first of that class.
     */
    private static Fragment page(EnableServiceFragment wizard, Class<? extends Fragment> type) {
        for (Fragment f : wizard.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps the entry of that name on the wizard's page, once its lookup from the stand-in is listed. */
    private static void pick(EnableServiceFragment wizard, Class<? extends Fragment> type, String name) {
        // Waits until the page's list has an adapter and a laid-out row whose txt_address equals
        // the name. It then taps that row's lnr_address and gives the app 200 ms of looper time.
        RecyclerView list = page(wizard, type).getView().findViewById(R.id.rv_adds);
        View[] entry = new View[1];
        AppHost.waitFor(name + " listed", () -> {
            if (list.getAdapter() == null) return false;
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.txt_address)).getText().toString()))
                    entry[0] = list.getChildAt(i).findViewById(R.id.lnr_address);
            return entry[0] != null;
        });
        entry[0].performClick();
        idle(200);
    }

    /**
     * Measures 720 px exactly in width and up to 2560 px in height, then lays out at that size.
     * This makes the RecyclerView create the child views and view holders the reads need.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
    }

    /**
     * Waits until a view holder exists at that adapter position, laying out on each poll. It then
     * taps the child view with that id and runs the looper 150 ms so the tap's work runs.
     */
    private static void click(RecyclerView list, int position, int id) {
        AppHost.waitFor("row " + position, () -> {
            layout(list);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        idle(150);
    }

    /** The newest info dialog with that title or text, as the user reads it. */
    private static InfoFragmentDialog infoDialog(MainActivity main, String title) {
        // Matches the text against the dialog's title or its subtitle. The loop doesn't stop at
        // the first match, so the last match in the fragment order is returned.
        InfoFragmentDialog[] found = new InfoFragmentDialog[1];
        AppHost.waitFor("dialog " + title, () -> {
            for (Fragment f : all(main.getSupportFragmentManager()))
                if (f instanceof InfoFragmentDialog && f.getView() != null
                        && (title.equals(((TextView) f.getView().findViewById(R.id.title)).getText().toString())
                        || title.equals(((TextView) f.getView().findViewById(R.id.subTitle)).getText().toString())))
                    found[0] = (InfoFragmentDialog) f;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth first: each fragment, then its children. Child managers are read only for added
     * fragments, since getChildFragmentManager throws on a fragment that is not attached.
     */
    private static List<Fragment> all(FragmentManager fm) {
        List<Fragment> out = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            out.add(f);
            if (f.isAdded()) out.addAll(all(f.getChildFragmentManager()));
        }
        return out;
    }

    /**
     * Advances the paused main looper's clock by ms, running every message due within that time,
     * including delayed posts.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

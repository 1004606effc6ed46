/*
 * Shows a teaser screen for the route named by the launching intent's hash, regionHash and name
 * extras. It loads two spot images through InfoSpot, one with argument 1 for the header and one
 * with argument 2 for a map thumbnail. It builds HTML texts from string resources with the names
 * in bold. When the map thumbnail loads, the thumbnail and a button both open MapViewActivity with
 * the teaser flag. The second text has four variants, depending on that thumbnail and on whether a
 * sector name was found.
 */
package com.melnetia.melnetia;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class TeaserDescriptionActivity extends BaseActivity {

    private String routeHash;
    private String regionHash;

    /**
     * Reads routeHash and regionHash at click time, so it sends the values set in onCreate.
     */
    View.OnClickListener onMapClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent showMap = new Intent(activityContext, MapViewActivity.class);
            showMap.putExtra("hash", routeHash);
            showMap.putExtra("regionHash", regionHash);
            showMap.putExtra("teaser", true);
            startActivity(showMap);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the enter and exit animations to this transition.
        overridePendingTransition(R.anim.enter, R.anim.exit);
        setContentView(R.layout.activity_teaser_description);
        // Set before the InfoSpot calls and the click listener, which both use it.
        activityContext = this;

        //read the launch extras
        Intent startIntent = getIntent();

        //retrieve route hash
        routeHash = startIntent.getStringExtra("hash");

        //retrieve region hash
        regionHash = startIntent.getStringExtra("regionHash");

        // The name appears twice in the first text. With name Foo and map name Bar, that text is
        // teaser_text_1 + bold " Foo " + teaser_text_2 + bold " Bar" + teaser_text_3 + " Foo" +
        // teaser_text_4.
        String routeName = startIntent.getStringExtra("name");

        //load the teaser image
        MarkerIcon m = InfoSpot.loadSpotImage(activityContext, InfoSpot.buildCornerQuery(routeHash, regionHash, 1), 1);

        //extract the map and sector names for this spot
        String mapName = InfoSpot.getMapNames(activityContext, routeHash, regionHash);
        // Must not be null, since isEmpty is called on it below.
        String sectorName = InfoSpot.getMapNamesOr(activityContext, routeHash, regionHash);

        //set the teaser image, if the crag has one
        if (m != null)
            ((ImageView) findViewById(R.id.teaser_image)).setImageBitmap(m.iconBitmap);

        //set the teaser text
        Spanned teaserText = Html.fromHtml(String.format(Locale.getDefault(), "%s<strong>%s</strong>%s<strong>%s</strong>%s%s%s",
                getResources().getString(R.string.teaser_text_1), " " + routeName + " ",
                getResources().getString(R.string.teaser_text_2), " " + mapName,
                getResources().getString(R.string.teaser_text_3), " " + routeName,
                getResources().getString(R.string.teaser_text_4)));

        ((TextView) findViewById(R.id.teaser_text)).setText(teaserText);

        //if the map is available, set the map thumbnail and click listener
        m = InfoSpot.loadSpotImage(activityContext, InfoSpot.buildCornerQuery(routeHash, regionHash, 2), 2);

        // Unlike the header image, this also needs a non-null bitmap; only then are the thumbnail
        // and button made visible, otherwise they keep their layout state.
        if (m != null && m.iconBitmap != null) {

            //display map button
            findViewById(R.id.teaser_map_image).setVisibility(View.VISIBLE);
            // The thumbnail and the button share one listener, so both open the same map.
            findViewById(R.id.teaser_map_image).setOnClickListener(onMapClick);

            //set map image
            ((ImageView) findViewById(R.id.teaser_map_image)).setImageBitmap(m.iconBitmap);

            //set info button
            findViewById(R.id.teaser_button).setVisibility(View.VISIBLE);
            // In this branch the details text always includes teaser_details_text_3, and adds text
            // 4 and the bold sector name only when a sector name exists.
            findViewById(R.id.teaser_button).setOnClickListener(onMapClick);

            //is there a sector name available?
            if (sectorName.isEmpty()) {
                //no sector name
                Spanned teaser2 = Html.fromHtml(String.format(Locale.getDefault(), "%s<strong>%s</strong>%s %s",
                        getResources().getString(R.string.teaser_details_text_1),
                        " " + routeName, getResources().getString(R.string.teaser_details_text_2),
                        getResources().getString(R.string.teaser_details_text_3)));

                ((TextView) findViewById(R.id.teaser_text2)).setText(teaser2);

            } else {
                //has sector name
                Spanned teaser2 = Html.fromHtml(String.format(Locale.getDefault(), "%s<strong>%s</strong>%s %s %s <strong>%s</strong>",
                        getResources().getString(R.string.teaser_details_text_1),
                        " " + routeName, getResources().getString(R.string.teaser_details_text_2),
                        getResources().getString(R.string.teaser_details_text_3),
                        getResources().getString(R.string.teaser_details_text_4),
                        sectorName));

                ((TextView) findViewById(R.id.teaser_text2)).setText(teaser2);
            }

        } else {
            //map not found

            //is there a sector name available?
            if (!sectorName.isEmpty()) {
                //sector name available
                Spanned teaser2 = Html.fromHtml(String.format(Locale.getDefault(), "%s<strong>%s</strong>%s %s <strong>%s</strong>",
                        getResources().getString(R.string.teaser_details_text_1),
                        " " + routeName, getResources().getString(R.string.teaser_details_text_2),
                        getResources().getString(R.string.teaser_details_text_4),
                        sectorName));

                ((TextView) findViewById(R.id.teaser_text2)).setText(teaser2);

            } else {
                //no sector name
                Spanned teaser2 = Html.fromHtml(String.format(Locale.getDefault(), "%s<strong>%s</strong>%s",
                        getResources().getString(R.string.teaser_details_text_1),
                        " " + routeName, getResources().getString(R.string.teaser_details_text_2)));

                ((TextView) findViewById(R.id.teaser_text2)).setText(teaser2);

            }
        }
    }
}

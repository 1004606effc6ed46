/*
 * Supplies the pages of a sector pager: each position gets a new SectorInfoFragment whose bundle
 * carries the sector, spot and region identifiers, names and selection settings. The fields are
 * static, so all instances share them and each new adapter replaces them; the public ones can be
 * read elsewhere in the package without an instance. Created fragments are kept by position so the
 * other methods can forward route selection, highlighting and overlay refreshes to a page. Most of
 * those methods do nothing when that page has not been built yet.
 */
package com.melnetia.melnetia;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class SectorPagerAdapter extends FragmentStatePagerAdapter {

    private static int pageCount;
    private static boolean initial;
    public static String sectorName;
    public static String sectorIntName;
    public static String spotName;
    public static String sectorHash;
    public static String spotHash;
    public static String regionHash;
    public static String regionName;
    private static int countryId;
    private static int startRoute;
    private static float averageRoute;
    private static int filter;
    private static int selectPrecision;
    private static int forBoulder;
    private static boolean fromBoulder;

    /**
     * Filled by getItem and never cleared: destroyItem only calls the base class, so a slot keeps
     * its fragment after the pager destroys it.
     */
    SectorInfoFragment[] pageFragments;

    public SectorPagerAdapter(FragmentManager fm, String sectorHash, String spotHash, String regionHash, String regionName,
                              int countryId, int count, int startRoute, float averagePosition, int filter,
                              int selectPrecision, String spotName, String sectorName, String sectorIntName, int forBoulder, int fromBoulder) {
        super(fm);

        this.sectorHash = sectorHash;
        this.spotHash = spotHash;
        this.regionHash = regionHash;
        this.pageCount = count;
        this.initial = true;
        this.regionName = regionName;
        this.countryId = countryId;
        // Any non-zero value means true.
        this.fromBoulder = fromBoulder != 0 ? true : false;
        pageFragments = new SectorInfoFragment[count];
        this.startRoute = startRoute;
        this.averageRoute  = averagePosition;
        this.filter = filter;
        this.selectPrecision = selectPrecision;
        this.spotName = spotName;
        this.sectorName = sectorName;
        this.sectorIntName = sectorIntName;
        this.forBoulder = forBoulder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        pageFragments[position] = new SectorInfoFragment();

        Bundle args = new Bundle();
        // Pages are numbered from 1 in the bundle, so position 0 is page 1.
        args.putInt("page",position + 1);
        // True only for the first fragment built after the latest constructor call, whichever
        // position that is.
        args.putBoolean("init",initial);
        args.putInt("pages", pageCount);
        args.putString("sector",sectorHash)   ;
        args.putString("spot",spotHash);
        args.putString("region",regionHash);
        args.putString("regionname", regionName);
        args.putInt("countryid",countryId);
        args.putInt("startselectedroute", startRoute);
        args.putFloat("averageroutex", averageRoute);
        args.putInt("filter", filter);
        args.putInt("selectprecission", selectPrecision);
        args.putString("spotname", spotName);
        args.putString("sectorname", sectorName);
        args.putString("sectorintname", sectorIntName);
        args.putInt("isforboulder",forBoulder);
        args.putBoolean("fromboulder", fromBoulder);
        pageFragments[position].setArguments(args);
        initial = false;
        return pageFragments[position];
    }

    /**
     * page must lie inside the array; a slot that is not yet built is skipped.
     */
    public void releasePage(int page) {
        if(pageFragments[page] != null) {
            pageFragments[page].clearSelection();
        }
    }

    /**
     * Clears the selection on the first page through setSelection(-1, 0), but only when that page
     * exists.
     */
    public void resetFirstPage() {
        if(pageFragments != null && pageFragments.length > 0 && pageFragments[0] != null)
        pageFragments[0].setSelection(-1,0);
    }

    /**
     * Neither this nor getMaxLabel checks for null, so the page must already be built.
     */
    public String getMinLabel(int page) {
        return pageFragments[page].getSelectedRouteHint();
    }

    public String getMaxLabel(int page) {
        return pageFragments[page].getSelectedRouteDetail();
    }

    public void setPitchAverage(int route, int page, float position) {
        if(pageFragments[page] != null) {
            pageFragments[page].highlightRoute(route, position);
        }
    }

    /**
     * False while the pager has no pages or the page is not built; with a non-empty array, page
     * must still be below its length.
     */
    public boolean isPageReady(int page) {
        if(pageFragments.length > 0 && pageFragments[page] != null) {
            return pageFragments[page].isRouteInfoVisible();
        } else {
            return false;
        }
    }

    public void refreshPage(int page) {
        if(pageFragments[page] != null) {
            pageFragments[page].invalidateOverlay();
        }
    }

    /**
     * Same as the pitch pager's move, plus a bound check on the page the fragment reports. For
     * example, with page 4 reporting 5, page 5 loses its route selection (-1) if it is built, then
     * page 4 selects position.
     */
    public void movePage(int page, int position) {
        if(pageFragments[page] == null) {
           return;
        }

        if(pageFragments[page].getSelectedPage() < pageFragments.length &&
                pageFragments[pageFragments[page].getSelectedPage()] != null &&
                Math.abs(page - pageFragments[page].getSelectedPage()) < 2 &&
                page != pageFragments[page].getSelectedPage()) {
                pageFragments[pageFragments[page].getSelectedPage()].selectRoute(-1);
        }

        pageFragments[page].selectRoute(position);
        pageFragments[page].setSelection(position, page);
    }

    /**
     * Ignores pages beyond the array and pages not yet built.
     */
    public void setPageRoute(int page, int routeId) {
        if(page < pageFragments.length && pageFragments[page] != null) {
            pageFragments[page].scrollToPage(routeId, page);
        }
    }

    /**
     * Passes the start route and position to the built page; unbuilt pages are skipped.
     */
    public void setPageAverage(int route, int page, float position) {
        if(pageFragments[page] != null) {
            pageFragments[page].setStartRoute(route, position);
        }
    }

    /**
     * Sets whether the page's route info is enabled; unbuilt pages are ignored.
     */
    public void setPageFlagged(int route, int page, boolean flagged) {
        if(pageFragments[page] != null) {
            pageFragments[page].setRouteInfoEnabled(flagged);
        }
    }
}

/*
 * Supplies the pages of a pitch pager: for each position it creates a PitchInfoFragment and hands
 * it a bundle with the route's hashes, texts, modes and per-pitch grades. Nearly all fields are
 * static, so every instance shares them and each new adapter overwrites what the previous one set;
 * only pageFragments belongs to one instance. Grades changed through setPitchGrades, or in
 * routeGrade and routeSecGrade, reach only fragments built afterwards, since getItem copies values
 * into the bundle. movePitch moves the pitch selection between neighbouring pages through the
 * stored fragments.
 */
package com.melnetia.melnetia;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class PitchPagerAdapter extends FragmentStatePagerAdapter {
    private static int pageCount;
    private static int extraPages;
    private static int pitchCount;

    private static int multiType;
    /**
     * True until the first getItem call, so only the first fragment created, whatever its
     * position, gets init set.
     */
    private static boolean initial;
    private static boolean editMode;
    private static boolean selectMode;
    private static String sectorHash;
    private static String spotHash;
    private static String regionHash;
    private static String routeHash;
    private static String detailImageHash;
    private static String routeName;
    private static String routeIntName;
    private static String routeInfo;
    private static String routeIntInfo;
    private static String routeAuthor;
    private static long creationDate;
    private static int selectPrecision;
    static int routeGrade;
    static int routeSecGrade;
    private PitchInfoFragment pageFragments[];


    static int[] pitchGrades;
    static int[] pitchSecGrades;

    public PitchPagerAdapter(FragmentManager fm, String sectorHash, String spotHash, String regionHash, int pageCount, int pitchCount, String routeHash, String detailImageHash,
                             int multiType, boolean editMode, boolean selectMode, String routeName, String routeIntName, String routeInfo,
                             String routeIntInfo, String routeAuthor, long creationDate, int selectPrecision) {
        super(fm);

        this.sectorHash = sectorHash;
        this.spotHash = spotHash;
        this.regionHash = regionHash;
        this.routeHash = routeHash;
        this.detailImageHash = detailImageHash;
        this.pageCount = pageCount;
        this.initial = true;
        // One slot per page position; a slot stays null until getItem builds that page.
        pageFragments = new PitchInfoFragment[pageCount + extraPages];
        this.pitchCount = pitchCount;
        // Zero-filled arrays sized to the pitch count; setPitchGrades needs a pitch from 0 to
        // pitchCount - 1.
        this.pitchGrades = new int[pitchCount];
        this.pitchSecGrades = new int[pitchCount];
        this.multiType = multiType;
        this.editMode = editMode;
        this.selectMode = selectMode;
        this.routeName = routeName;
        this.routeIntName = routeIntName;
        this.routeInfo = routeInfo;
        this.routeIntInfo = routeIntInfo;
        this.routeAuthor = routeAuthor;
        this.creationDate = creationDate;
        this.selectPrecision = selectPrecision;
    }



    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        pageFragments[position] = new PitchInfoFragment();
        Bundle args = new Bundle();
        // Pages are numbered from 1 in the bundle, so position 0 is page 1.
        args.putInt("page",position + 1);
        args.putBoolean("init",initial);
        args.putBoolean("edit",editMode);
        args.putBoolean("select",selectMode);
        args.putInt("pages", pageCount);
        args.putInt("multitype", multiType);
        args.putString("sector", sectorHash);
        args.putString("spot",spotHash);
        args.putString("region",regionHash);
        args.putString("route", routeHash);
        args.putInt("numpitches",pitchCount);
        args.putString("detimghash", detailImageHash);
        args.putString("routename",routeName);
        args.putString("routeintname", routeIntName);
        args.putString("routeinfo",routeInfo);
        args.putString("routeintinfo",routeIntInfo);
        args.putString("routeauthor",routeAuthor);
        args.putLong("creationdate", creationDate);
        args.putInt("selectprecission", selectPrecision);
        args.putInt("routegrade",routeGrade);
        args.putInt("routesecgrade", routeSecGrade);
        // Keys carry the 0-based pitch index, e.g. "pitchgrade_0" and "pitchsecgrade_0" for the
        // first pitch.
        for(int pitch=0 ; pitch < pitchCount ; pitch++) {
            String pitchKey = "pitchgrade_" + Integer.toString(pitch);
            String secKey = "pitchsecgrade_" + Integer.toString(pitch);
            args.putInt(pitchKey, pitchGrades[pitch]);
            args.putInt(secKey, pitchSecGrades[pitch]);
        }

        pageFragments[position].setArguments(args);
        initial = false;
        return pageFragments[position];
    }

    /**
     * The fragment at page reports which page holds its selection. If that is a different,
     * adjacent page whose fragment exists, its pitch selection is cleared with -1 before page
     * selects position; for example, page 2 reporting 3 clears page 3. pageFragments[page] must
     * exist, and the reported index must lie inside the array.
     */
    public void movePitch(int page, int position) {
        if(pageFragments[pageFragments[page].getSelectedPage()] != null &&
                Math.abs(page - pageFragments[page].getSelectedPage()) < 2 &&
                page != pageFragments[page].getSelectedPage()) {
            pageFragments[pageFragments[page].getSelectedPage()].selectPitch(-1);
        }
        pageFragments[page].selectPitch(position);
        pageFragments[page].setSelection(position,page);
    }

    public void setPitchGrades(int pitch, int grade, int secGrade) {
        pitchGrades[pitch] = grade;
        pitchSecGrades[pitch] = secGrade;
    }
}

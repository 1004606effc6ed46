/*
 * Builds grade label lists for one grade system. The constructor picks a string array by the
 * gradeSystem argument (4, 8 or 11) or, otherwise, by the stored "gradesys" preference.
 * labelsWithGrade and labelsWithSpace copy the labels with a heading or blank entry put first, so
 * list position p shows labels[p-1]. getGradeLabel reads the raw array and returns a project text
 * or "?" for index 0 and out-of-range grades.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

class GradeLabels {
    private Context context;
    private int gradeSystem;
    private String[] labels;
    public ArrayList labelsWithGrade;
    public ArrayList labelsWithSpace;
    /**
     * Only the three-argument constructor fills shortLabels; with the two-argument one it stays
     * null.
     */
    public ArrayList shortLabels;

    public GradeLabels(Context context, int gradeSystem) {
        this.context = context;
        this.gradeSystem = gradeSystem;
        // System 4 takes the preference-chosen array from getGradeArrayId, 8 the D_grades array
        // and 11 the wi_grades array; any other value uses getDefaultGradeArrayId.
        if (gradeSystem == 4) {
            labels = context.getResources().getStringArray(getGradeArrayId());
        } else {
            if (gradeSystem == 8) {
                labels = context.getResources().getStringArray(R.array.D_grades);
            } else {
                if (gradeSystem == 11) {
                    labels = context.getResources().getStringArray(R.array.wi_grades);
                } else {
                    labels = context.getResources().getStringArray(getDefaultGradeArrayId());
                }
            }
        }
        labelsWithGrade = new ArrayList(Arrays.asList(labels));
        labelsWithSpace = new ArrayList(Arrays.asList(labels));
        labelsWithGrade.add(0, context.getResources().getString(R.string.grade));
        labelsWithSpace.add(0, context.getResources().getString(R.string.space));

    }

    /**
     * Has the same selection without the 11 branch, and also builds shortLabels: up to seven raw
     * labels from climbGrade-3 to climbGrade+3, clamped to the array. Example: climbGrade 1 with
     * 20 labels gives indices 0 to 4. A grade past the end leaves the window empty, and a negative
     * one replaces it with the full list.
     */
    public GradeLabels(Context context, int gradeSystem, int climbGrade) {
        this.context = context;
        this.gradeSystem = gradeSystem;
        if (gradeSystem == 4) {
            labels = context.getResources().getStringArray(getGradeArrayId());
        } else {
            if (gradeSystem == 8) {
                labels = context.getResources().getStringArray(R.array.D_grades);
            } else {
                labels = context.getResources().getStringArray(getDefaultGradeArrayId());
            }
        }
        labelsWithGrade = new ArrayList(Arrays.asList(labels));
        labelsWithSpace = new ArrayList(Arrays.asList(labels));

        shortLabels = new ArrayList();
        int lowerBound = climbGrade - 3;
        if (lowerBound < 0) lowerBound = 0;
        int higherBound = climbGrade + 3;
        if (higherBound >= labelsWithSpace.size()) higherBound = labelsWithSpace.size() - 1;
        for (int i  = lowerBound; i <= higherBound; i++) {
            shortLabels.add(labelsWithSpace.get(i));
        }
        if (climbGrade < 0) shortLabels = new ArrayList(Arrays.asList(labels));

        labelsWithGrade.add(0, context.getResources().getString(R.string.grade));
        labelsWithSpace.add(0, context.getResources().getString(R.string.space));
        shortLabels.add(0, context.getResources().getString(R.string.space));
    }

    /**
     * Reads the "gradesys" preference, not the constructor argument. Preferences 0, 2 and 3 all
     * give fr_grades, 4 gives font_grades, 6 gives peak_boulder_grades, and anything else gives
     * hueco_grades.
     */
    private int getGradeArrayId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int gradeSystem = sharedPreferences.getInt("gradesys", 0);

        switch (gradeSystem) {
            case 4:
                return R.array.font_grades;
            case 3:
                return R.array.fr_grades;
            case 2:
                return R.array.fr_grades;
            case 0:
                return R.array.fr_grades;
            case 6:
                return R.array.peak_boulder_grades;
            default:
               return R.array.hueco_grades;

        }
    }

    /**
     * Maps the "gradesys" preference (0 when unset) to one array per system from 0 to 6; any other
     * value gives us_grades.
     */
    private int getDefaultGradeArrayId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int gradeSystem = sharedPreferences.getInt("gradesys", 0);

        switch (gradeSystem) {
            case 4:
                return R.array.font_grades;
            case 3:
                return R.array.south_african_grades;
            case 2:
                return R.array.uiaa_grades;
            case 1:
                return R.array.us_grades;
            case 0:
                return R.array.fr_grades;
            case 5:
                return R.array.hueco_grades;
            case 6:
                return R.array.peak_boulder_grades;
            default:
                return R.array.us_grades;

        }
    }

    /**
     * Index 0 and any index at or past the array length count as no grade: the result is the
     * project string when unknown is false and "?" when it is true. Labels of system 4 are
     * uppercased.
     */
    public String getGradeLabel(int grade, boolean unknown) {
        if (grade > 0 && grade < labels.length) {
            String label = labels[grade];
            if (gradeSystem == 4) {
                label = label.toUpperCase();
            }

            return label;
        } else {
            if (!unknown) {
                return context.getResources().getString(R.string.project);
            } else {
                return "?";
            }

        }
    }

    public String getLabel(int grade) {
        return getGradeLabel(grade, false);
    }

    /**
     * project is passed as unknown, so true yields "?" and false yields the project string.
     */
    public String getLabelOrDefault(int grade, boolean project) {
        return getGradeLabel(grade, project);
    }
}

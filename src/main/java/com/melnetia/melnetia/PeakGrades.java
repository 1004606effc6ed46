/*
 * Fills the inherited GradeScale fields from the peak resources: five integer arrays, gradeSet1 to
 * gradeSet5, and the string array of bunch names, all read once at construction.
 */
package com.melnetia.melnetia;

import android.content.Context;

class PeakGrades extends GradeScale {
    public PeakGrades(Context context) {
        gradeSet1 = context.getResources().getIntArray(R.array.peak_grades_1);
        gradeSet2 = context.getResources().getIntArray(R.array.peak_grades_2);
        gradeSet3 = context.getResources().getIntArray(R.array.peak_grades_3);
        gradeSet4 = context.getResources().getIntArray(R.array.peak_grades_4);
        gradeSet5 = context.getResources().getIntArray(R.array.peak_grades_5);
        bunchNames = context.getResources().getStringArray(R.array.peak_bunch_names);
    }
}

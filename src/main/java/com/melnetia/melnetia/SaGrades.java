/*
 * Fills the inherited GradeScale fields from the sa resources: five integer arrays, gradeSet1 to
 * gradeSet5, and the bunch-name string array, all read once at construction.
 */
package com.melnetia.melnetia;

import android.content.Context;

class SaGrades extends GradeScale {
    public SaGrades(Context context) {
        gradeSet1 = context.getResources().getIntArray(R.array.sa_grades_1);
        gradeSet2 = context.getResources().getIntArray(R.array.sa_grades_2);
        gradeSet3 = context.getResources().getIntArray(R.array.sa_grades_3);
        gradeSet4 = context.getResources().getIntArray(R.array.sa_grades_4);
        gradeSet5 = context.getResources().getIntArray(R.array.sa_grades_5);
        bunchNames = context.getResources().getStringArray(R.array.sa_bunch_names);
    }
}

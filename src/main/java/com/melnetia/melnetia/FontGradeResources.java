/*
 * Fills the five grade arrays and the bunch-name array declared on GradeScale from the font-scale
 * array resources when the object is constructed.
 */
package com.melnetia.melnetia;

import android.content.Context;

class FontGradeResources extends GradeScale {

    public FontGradeResources(Context context)
    {
        // The superclass constructor runs first, so the resource values below are what these
        // fields hold afterwards.
        super();

        // Load the font grade resources into Java arrays

        gradeSet1 = context.getResources().getIntArray(R.array.font_grades_1);
        gradeSet2 = context.getResources().getIntArray(R.array.font_grades_2);
        gradeSet3 = context.getResources().getIntArray(R.array.font_grades_3);
        gradeSet4 = context.getResources().getIntArray(R.array.font_grades_4);
        gradeSet5 = context.getResources().getIntArray(R.array.font_grades_5);
        bunchNames = context.getResources().getStringArray(R.array.font_bunch_names);
    }
}

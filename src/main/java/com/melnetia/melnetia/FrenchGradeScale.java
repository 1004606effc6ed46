/*
 * Fills the five grade groups and their names from French-scale resource arrays so that the
 * lookups inherited from GradeScale work on these grade ids. All five arrays must be set here,
 * because findGradeGroup reads every one of them.
 */
package com.melnetia.melnetia;

import android.content.Context;

class FrenchGradeScale extends GradeScale {

    public FrenchGradeScale(Context context)
    {
        this.gradeSet1 = context.getResources().getIntArray(R.array.fr_grades_1);
        this.gradeSet2 = context.getResources().getIntArray(R.array.fr_grades_2);
        this.gradeSet3 = context.getResources().getIntArray(R.array.fr_grades_3);
        this.gradeSet4 = context.getResources().getIntArray(R.array.fr_grades_4);
        this.gradeSet5 = context.getResources().getIntArray(R.array.fr_grades_5);
        this.bunchNames = context.getResources().getStringArray(R.array.fr_bunch_names);
    }

}

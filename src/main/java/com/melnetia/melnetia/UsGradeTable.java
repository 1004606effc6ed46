/*
 * Fills the inherited GradeScale fields with five integer grade arrays and one name array, all
 * loaded in the constructor from the given context's resources.
 */
package com.melnetia.melnetia;

import android.content.Context;

class UsGradeTable extends GradeScale {

    public UsGradeTable(Context context) {
        gradeSet1 = context.getResources().getIntArray(R.array.us_grades_1);
        gradeSet2= context.getResources().getIntArray(R.array.us_grades_2);
        gradeSet3=context.getResources().getIntArray(R.array.us_grades_3);
        gradeSet4=context.getResources().getIntArray(R.array.us_grades_4);
        gradeSet5=context.getResources().getIntArray(R.array.us_grades_5);
        bunchNames = context.getResources().getStringArray(R.array.us_bunch_names);
    }
}

/*
 * Fills the five grade sets and bunch names inherited from GradeScale with the Hueco arrays from
 * app resources, read once when the table is constructed.
 */
package com.melnetia.melnetia;

import android.content.Context;

class HuecoGradeTable extends GradeScale {

    public HuecoGradeTable(Context context){
        gradeSet1 = context.getResources().getIntArray(R.array.hueco_grades_1);
        gradeSet2 = context.getResources().getIntArray(R.array.hueco_grades_2);
        gradeSet3 = context.getResources().getIntArray(R.array.hueco_grades_3);
        gradeSet4 = context.getResources().getIntArray(R.array.hueco_grades_4);
        gradeSet5 = context.getResources().getIntArray(R.array.hueco_grades_5);
        bunchNames =  context.getResources().getStringArray(R.array.hueco_bunch_names);
    }
}

/*
 * Reads the integer "gradesys" setting from private shared preferences and turns it into two grade
 * systems, a primary and a secondary one, each built with the given context. Settings 0 to 6 each
 * pick a fixed pair.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.content.SharedPreferences;

class ColorHelper {

    /**
     * Public and assigned only in the constructor; callers read both fields directly.
     */
    public GradeScale primarySystem;
    public GradeScale secondarySystem;

    public ColorHelper(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // A missing setting reads as 0, so both systems are French; a value outside 0 to 6 matches
        // no case and leaves both fields null.
        switch(sharedPref.getInt("gradesys",0)) {
            case 0:
                primarySystem = new FrenchGradeScale(context);
                secondarySystem = new FrenchGradeScale(context);
                break;

            case 1:
                primarySystem = new UsGradeTable(context);
                secondarySystem = new HuecoGradeTable(context);
                break;

            case 2:
                primarySystem = new UiaaGrades(context);
                secondarySystem = new FrenchGradeScale(context);
                break;

            case 3:
                primarySystem = new SaGrades(context);
                secondarySystem = new FrenchGradeScale(context);
                break;

            case 4:
                primarySystem = new FontGradeResources(context);
                secondarySystem = new FontGradeResources(context);
                break;

            case 5:
                primarySystem = new HuecoGradeTable(context);
                secondarySystem = new HuecoGradeTable(context);
                break;

            case 6:
                primarySystem = new PeakGrades(context);
                secondarySystem = new PeakGrades(context);
                break;
        }
    }
}

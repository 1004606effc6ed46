/*
 * Base for grading systems split into five grade groups. A subclass fills the five id arrays and
 * the group names. The lookups here map a grade id to its group, then map that group to a color or
 * icon resource. findGradeGroup scans the groups in order, so all five arrays must be set before
 * any lookup.
 */
package com.melnetia.melnetia;

abstract class GradeScale {
    public int [] gradeSet1;
    public int [] gradeSet2;
    public int [] gradeSet3;
    public int [] gradeSet4;
    public int [] gradeSet5;
    public String [] bunchNames;

    /**
     * Index 0 is the fallback for grade ids that are in no group, and indexes 1..5 match groups
     * 0..4, which is why the getters add 1.
     */
    private int [] gradeColors = {R.color.route_back, R.color.route_1grade, R.color.route_2grade, R.color.route_3grade, R.color.route_4grade, R.color.route_5grade};
    private int [] gradeTransparentColors = {R.color.route_back_transparent, R.color.route_1grade_transparent, R.color.route_2grade_transparent, R.color.route_3grade_transparent, R.color.route_4grade_transparent, R.color.route_5grade_transparent};
    private int [] gradeIcons = {R.drawable.infowindow_routes_0, R.drawable.infowindow_routes_1, R.drawable.infowindow_routes_2, R.drawable.infowindow_routes_3, R.drawable.infowindow_routes_4, R.drawable.infowindow_routes_5};



    /**
     * Returns null for any group id outside 0..4.
     */
    public int [] getGradeIds(int gradeBunchId)
    {
        switch (gradeBunchId) {
            case 0:
                return this.gradeSet1;
            case 1:
                return this.gradeSet2;
            case 2:
                return this.gradeSet3;
            case 3:
                return this.gradeSet4;
            case 4:
                return this.gradeSet5;
        }
        return null;
    }

    /**
     * An id in gradeSet3 gives group 2 and so index 3, route_3grade; an unknown id gives -1 and so
     * index 0, route_back.
     */
    public int getGradeColor(int gradeId)
    {
        int gradeSet = findGradeGroup(gradeId);
        return this.gradeColors[gradeSet+1];
    }

    public int getGradeIcon(int gradeId)
    {
        int gradeSet = findGradeGroup(gradeId);
        return this.gradeIcons[gradeSet+1];
    }

    public String getBunchName(int index)
    {
        return this.bunchNames[index];
    }

    /**
     * Returns the first group that contains the id, so an id listed in two sets belongs to the
     * lower group; returns -1 when no set has it.
     */
    public int findGradeGroup(int gradeId)
    {
        for (int i = 0; i < this.gradeSet1.length; i++)
            if (gradeId == this.gradeSet1[i]) return 0;

        for (int i = 0; i < this.gradeSet2.length; i++)
            if (gradeId == this.gradeSet2[i]) return 1;

        for (int i = 0; i < this.gradeSet3.length; i++)
            if (gradeId == this.gradeSet3[i]) return 2;

        for (int i = 0; i < this.gradeSet4.length; i++)
            if (gradeId == this.gradeSet4[i]) return 3;

        for (int i = 0; i < this.gradeSet5.length; i++)
            if (gradeId == this.gradeSet5[i]) return 4;

        return -1;
    }
}

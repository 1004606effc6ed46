package com.melnetia.melnetia;

/**
 * Sort keys: date, grade, or ascent type followed by date or grade.
 */
enum SortOrder {
    DATE,
    GRADE,
    ASCENTTYPEDATE,
    ASCENTTYPEGRADE
}

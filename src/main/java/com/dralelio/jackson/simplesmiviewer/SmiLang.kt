package com.dralelio.jackson.simplesmiviewer

// One language of an SMI file, from a style line such as .KRCC { Name:Korean; lang:ko-KR; }:
// langTag is the class (KRCC), langName the Name (Korean) and lang the lang code (ko-KR).
class SmiLang(val langTag: String, val langName: String, val lang: String) {
    // The language spinner shows this text.
    override fun toString(): String = langName
}

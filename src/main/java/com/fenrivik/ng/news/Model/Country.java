/*
 * Plain data holder for a country's name, code and flag image URL; each field starts as an empty
 * string, so each getter returns a non-null value until it is set.
 */
package com.fenrivik.ng.news.Model;

public class Country {
    private String CountryName="";
    private String CountryCode="";
    private String FlagUrl="";

    public void setCountryName(String countryName) {
        CountryName = countryName;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    /**
     * Writes FlagUrl, which getFlagUrl reads back; the setter and getter names differ.
     */
    public void setUrl(String url) {
        FlagUrl = url;
    }

    public String getCountryName() {
        return CountryName;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public String getFlagUrl() {
        return FlagUrl;
    }
}

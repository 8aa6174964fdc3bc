/*
 * Plain holder for one DOMAIN row: a nullable id key and a name, with no relation or database
 * logic of its own.
 */
package com.fenrovex.cusa.meapmobile.android.database;

/**
 * Entity mapped to table "DOMAIN".
 */
public class Domain {

    private Long id;
    private String name;


    public Domain() {
    }

    public Domain(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}

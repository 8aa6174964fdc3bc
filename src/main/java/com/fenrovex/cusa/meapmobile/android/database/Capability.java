package com.fenrovex.cusa.meapmobile.android.database;

/**
 * Entity mapped to table "CAPABILITY". One catalog entry: a capability name within a category
 * (plexes, colorModes, ...) for a function ("print" or "scan").
 */
public class Capability {

    private Long id;
    private String name;
    private String category;
    private String function;


    public Capability(Long id, String name, String category, String function) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.function = function;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

}

package com.bririren.epbsgneapub.beans;

/**
 * One line of a sale; pay sends the stock ids of its lines as the claimed items.
 */
public class Skuline {
    private String stkId;
    
    public String getStkId(){
        return stkId;
    }
    
    public void setStkId(String stkId){
        this.stkId = stkId;
    }
}

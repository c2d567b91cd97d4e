/*
 * Builds a table that turns each ActionType ordinal into a fixed case number from 1 to 10, so a
 * switch can branch on stable numbers instead of ordinals. The table is filled once, when the
 * class loads, and is only read after that.
 */
package com.ralmetia.iap;

final class ActionSwitchMap{

    static final int caseNumbers[];
    
    static{
        // The table is sized from the enum, so every ordinal has a slot. A constant that gets no
        // assignment keeps the default 0; here that is internal_billing at ordinal 8.
        caseNumbers = new int[ActionType.values().length];
        // Each entry has its own guard, so a constant missing at run time skips only that slot and
        // leaves it 0.
        try{
            caseNumbers[ActionType.register.ordinal()] = 1;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.wap.ordinal()] = 2;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.sms.ordinal()] = 3;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.text.ordinal()] = 4;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.input.ordinal()] = 5;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.select.ordinal()] = 6;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.complete.ordinal()] = 7;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.cancel.ordinal()] = 8;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.request.ordinal()] = 9;
        }catch(NoSuchFieldError e) { }
        try{
            caseNumbers[ActionType.code.ordinal()] = 10;
        }catch(NoSuchFieldError e) { }
    }
}

package com.ralmetia.iap;

/**
 * Maps ActionType ordinals to case numbers 1 to 10, so a switch stays correct if the constants are
 * reordered; internal_billing has no entry and stays 0.
 */
final class ActionSwitchMap{

    static final int $SwitchMap$com$mcloud$iap$ActionType[];
    
    static{
        $SwitchMap$com$mcloud$iap$ActionType = new int[ActionType.values().length];
        // Each lookup is wrapped so that a constant removed from ActionType leaves its slot at 0
        // instead of failing class initialisation.
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.register.ordinal()] = 1;
        }catch(NoSuchFieldError nosuchfielderror) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.wap.ordinal()] = 2;
        }catch(NoSuchFieldError nosuchfielderror1) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.sms.ordinal()] = 3;
        }catch(NoSuchFieldError nosuchfielderror2) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.text.ordinal()] = 4;
        }catch(NoSuchFieldError nosuchfielderror3) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.input.ordinal()] = 5;
        }catch(NoSuchFieldError nosuchfielderror4) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.select.ordinal()] = 6;
        }catch(NoSuchFieldError nosuchfielderror5) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.complete.ordinal()] = 7;
        }catch(NoSuchFieldError nosuchfielderror6) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.cancel.ordinal()] = 8;
        }catch(NoSuchFieldError nosuchfielderror7) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.request.ordinal()] = 9;
        }catch(NoSuchFieldError nosuchfielderror8) { }
        try{
            $SwitchMap$com$mcloud$iap$ActionType[ActionType.code.ordinal()] = 10;
        }catch(NoSuchFieldError nosuchfielderror9) { }
    }
}

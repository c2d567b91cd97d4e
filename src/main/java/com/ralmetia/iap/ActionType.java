/*
 * Lists the action kinds numbered by ActionSwitchMap; the trailing numbers are each constant's
 * ordinal.
 */
package com.ralmetia.iap;

enum ActionType{
	
    register,  //0
    wap,       //1
    sms,       //2
    text,      //3
    input,     //4
    select,    //5
    complete,  //6
    cancel,    //7
    internal_billing, //8
    request,   //9
    code       //10
}

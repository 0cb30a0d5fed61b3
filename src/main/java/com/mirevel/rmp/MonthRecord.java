/*
 * Holds one month's statement as string attributes keyed by name, plus the month's records in
 * insertion order. getRecordList hands out the live list itself, so callers that change it change
 * this object.
 */
package com.mirevel.rmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个月的账单：属性（月份、支出金额、收入金额）和该月的各条记录
 */
public class MonthRecord {

    private Map<String,String> attrMap = new HashMap<String, String>();
    private List<Map<String,String>> recordList = new ArrayList<Map<String,String>>();

    public void setAttr(String sKey, String sValue){
        // A repeated key replaces the earlier value.
        attrMap.put(sKey, sValue);
    }

    public String getAttr(String sKey){
        return attrMap.get(sKey);
    }

    //按顺序追加一条记录
    public void setRecord(Map<String,String> record){
        recordList.add(record);
    }

    public List<Map<String,String>> getRecordList(){
        return recordList;
    }
}

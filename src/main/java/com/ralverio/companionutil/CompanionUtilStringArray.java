/*
 * A growable list of strings, with chainable add methods, integer parsing on read and conversion
 * to server data.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

public class CompanionUtilStringArray{
	
	private ArrayList<String> values = null;
	
	CompanionUtilStringArray(){
		this.values = new ArrayList<String>();
	}
	CompanionUtilStringArray(String[] array){
		this.values = new ArrayList<String>();
		
		for(int i=0; i<array.length; i++){
			this.values.add(array[i]);
		}
	}

	CompanionUtilStringArray add(int val){
		this.values.add(Integer.toString(val));
		return this;
	}
	CompanionUtilStringArray add(String val){
		this.values.add(val);
		return this;
	}
	
	String get(int index){
		return this.values.get(index);
	}
	/**
	 * Returns the live list, so changes made by the caller alter this object.
	 */
	ArrayList<String> get(){
		return this.values;
	}

	int getInt(int index){
		return Integer.parseInt(this.values.get(index));
	}
	
	/**
	 * Needs at least five entries, with the fourth and fifth parseable as integers; otherwise get
	 * throws IndexOutOfBoundsException or getInt throws NumberFormatException.
	 */
	CompanionUtilServerData getServerData(){
		return new CompanionUtilServerData(
				this.get(0),
				this.get(1),
				this.get(2),
				this.getInt(3),
				this.getInt(4));
	}
	
	boolean isEmpty(){
		return this.values.isEmpty();
	}
	
	String[] toArray(){
		return this.values.toArray(new String[0]);
	}
}

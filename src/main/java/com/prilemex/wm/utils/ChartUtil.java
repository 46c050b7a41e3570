/*
 * Random helpers for chart data. Symbol names and hex colors are produced one at a time by a
 * stream generator cut off at n. Random subsets are drawn by removing elements at random indexes
 * from a copy, so no element is picked twice.
 */
package com.prilemex.wm.utils;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ChartUtil {
	
	// Symbol of scatter plot
    private static List<String> pointSymbols = Stream.of("pin", "arrow", "rect", "diamond", "triangle", "circle").collect(Collectors.toList());
    
    // Get generated scatter plot symbol list
    public static List<String> getSymbols(int n){
    	return Stream.generate(ChartUtil::getSymbol).limit(n).collect(Collectors.toList());
    }
      
    // Get generated one scatter plot symbol
    public static String getSymbol() {
		// Math.random() lies in [0,1), so the cast index is 0 to 5 for the six symbols; repeats
		// across calls can happen.
		return pointSymbols.get((int)(Math.random() * pointSymbols.size()));
    }
    
    // Get randomly generated color set
    public static List<String> getRandColors(int n) {
    	return Stream.generate(ChartUtil::getRandColor).limit(n).collect(Collectors.toList());
	}
      
    // Get randomly generated single color
    public static String getRandColor(){
    	Random random = new Random();
		return "#" + Stream.generate(()->{
			String r = Integer.toHexString(random.nextInt(256)).toUpperCase();
			// Pads one-digit hex: 10 gives "A" and then "0A", while 255 gives "FF". Three such
			// pairs always make a seven-character string such as #0AFF3C.
			return (r.length() == 1) ? "0" + r : r;
        }).limit(3).collect(Collectors.joining());
    }
      
    // randomly take several elements in a collection
    public static <T> List<T> getRandList(List<T> list, int n){
    	// Removing from a copy leaves the caller's list as it was and keeps each draw distinct. A
    	// list with n or fewer elements is returned as it is, not copied.
    	if(list != null && list.size() > n) {
    		List<T> olds = list.stream().collect(Collectors.toList());
    		return Stream.generate(()->{
    			return olds.remove((int)(Math.random() * olds.size()));
   	 	    }).limit(n).collect(Collectors.toList());
    	}else {
    		return list;
    	}
    }
    
    @SuppressWarnings("unchecked")
    // randomly take several elements in a array
   	public static <T> T[] getRandArray(T[] array, int n){
    	if(array != null && array.length > n) {
    		// Uses the runtime component type with length n, so toArray fills this exact-size
    		// array instead of returning Object[].
    		T[] news = (T[])Array.newInstance(array.getClass().getComponentType(),n);
    		List<T> olds = Stream.of(array).collect(Collectors.toList());
    		return Stream.generate(()->{
    			 return olds.remove((int)(Math.random() * olds.size()));
   	 	    }).limit(n).collect(Collectors.toList()).toArray(news);
    	}else{
    		return array;
    	}
    }
       
}

/*
 * Creates an object reflectively from a class name, the fully qualified class names of the
 * constructor parameters and their argument values; any failure prints a stack trace and returns
 * null.
 */
package com.solvovex.lesb.aop;

import java.lang.reflect.Constructor;

public class ClassContainer {
	
	public static Object getInstance(String className, String[] type, Object[] value) {
		
		try {
			//声明类
			Class cls = Class.forName(className);
			
			//声明类的构造函数
			Class[] types = null;
			if(type!=null){
				types = new Class[type.length];
				for(int i=0;i<type.length;i++)
					types[i] = Class.forName(type[i]);
				
			}
			Constructor ctor = cls.getConstructor(types);
			
			//声明构造函数所需要的参数(注意：通过Class.newInstance()创建动态对象的前提是只有一个默认的无参数构造函数)
			Object[] obj = null;
			// The argument array is sized by type.length, so value needs at least that many
			// entries; with both arrays null, the public no-argument constructor is used.
			if(value!=null){
				obj = new Object[type.length];
				for(int i=0;i<type.length;i++)
					obj[i] = value[i];
			}
			
			//通过构造函数创建动态对象
			return ctor.newInstance(obj);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

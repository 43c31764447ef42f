/*
 * Fixed-size circular byte queue: enqueue copies bytes in at endIndex, wrapping past the array
 * end, and dequeue copies them out from startIndex. Both return the free space left; when bytes do
 * not fit, enqueue stores nothing and returns free space minus len, a negative number. Emptying
 * the queue resets both indexes to 0.
 */
package com.bratazo.doorbell.util;

public class DataBuffer{
	// looper
	int startIndex;
	/**
	 * endIndex is the next write position, size the bytes stored, and usize the free bytes, kept
	 * equal to data.length minus size.
	 */
	int endIndex;
	int size;
	byte[] data;
	int usize;

	/**
	 * With capacity 20, two 10-byte enqueues print 10 and 0, and dequeuing 15 prints 15, leaving 5
	 * bytes at startIndex 15.
	 */
	public static void main(String[] args) {
		DataBuffer db=new DataBuffer(20);
		byte[] buf=new byte[10];
		buf[0]=1;
		buf[1]=2;
		buf[2]=3;
		buf[3]=4;
		buf[4]=5;
		buf[5]=6;
		buf[6]=7;
		buf[7]=8;
		buf[8]=9;
		System.out.println(db.enqueue(buf, buf.length));
		System.out.println(db.enqueue(buf, buf.length));
		byte[] buf2=new byte[15];

		System.out.println(db.dequeue(buf2, buf2.length));
		System.out.println(db.enqueue(buf, buf.length));
		System.out.println(db.dequeue(buf2, buf2.length));
		System.out.println(db.enqueue(buf, buf.length));
		System.out.println(db.dequeue(buf2, 8));
		System.out.println(db.enqueue(buf, buf.length));
		System.out.println(db.dequeue(buf2,15));
	}

	public DataBuffer(int max_size){
		data=new byte[max_size];
		startIndex=0;
		endIndex=0;
		size=0;
		usize=max_size;
	}
	public int dequeue(byte[] buf,int len){

		int i=0;
		int start=startIndex;
		int end=startIndex+len;
		if(size<len){
			end=startIndex+size;
		}
		// Reading wraps: with startIndex 15, 15 bytes stored and len 15 in a 20-byte array, bytes
		// 15..19 then 0..9 are copied.
		if(end>=data.length){
			for(int j=start;j<data.length;j++){
				buf[i++]=data[j];
			}
			end-=data.length;
			start=0;
			for(int j=start;j<end;j++){
				buf[i++]=data[j];
			}
		}else{
		for(int j=start;j<end;j++){
			buf[i++]=data[j];
		}
		}
		if(size<=len){
			size=0;
			usize=data.length;
			startIndex=0;
			endIndex=0;
		}else{
			startIndex=end;
			size-=len;
			usize+=len;
		}
		return usize;
	}
	public int enqueue(byte[] buf,int len){//加入
		int start=0;
		int end=len;
		if(usize<len){//容纳不了返回小于0的整数 代表容量减len
			return usize-len;
		}else{//容纳得下

			if(endIndex==0){//还没有动过
				start=0;
				end=len;
			}else{//接在已有数据之后
				start=endIndex;
				end=start+len;
               // endIndex equal to the array length means the last write ended exactly at the end,
               // so writing continues at 0.
               if(start==data.length){
				start=0;
				end=len;
               }
			}
			int j=0;
	        for(int i=start;i<end;){//存入，超出数组末尾时回到开头
	        	data[i++ % data.length]=buf[j++];
	        }
	        size+=len;
	        if(endIndex+len>data.length){
	        	endIndex=endIndex+len-data.length;
	        }else{
	        	endIndex+=len;
	        }
	        usize-=len;
		}
		return usize;
	}
	
	public int getSize() {
		return size;
	}
}

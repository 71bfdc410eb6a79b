/*
 * Walks through MINA IoBuffer position and limit handling. Ten bytes go into a fixed 1024-byte
 * buffer and are read back after flip. They are then copied, behind one extra byte, into a 5-byte
 * buffer that grows on demand, and that buffer's bytes and position are printed.
 */
package com.hp.avmonserver.test;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * A low level network I/O demonstration using a ByteBuffer
 */
public class IoBufferDemo {

	private static final int BSIZE = 1024;

	public static void main(String args[]) {
		IoBuffer bb = IoBuffer.allocate(BSIZE); //创建Buffer
		IoBuffer cc = IoBuffer.allocate(5).setAutoExpand(true); //创建Buffer,并指定为自动扩充
		bb.put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }); // 向Buffer中put 10个字节的值,调用put方法之后,buffer的position自动增长.

		bb.flip(); //调用flip方法后,可以再次从Buffer中读取数据.position被置为0  而limit则等于前一个Buffer是的position值.也就是最多能向对方传送这么多个字节数
		while (bb.hasRemaining()) { //判断Buffer中position到limit是否还有剩余数据,如果有返回true
			byte i = bb.get(); //读取一个字节
			System.out.println(i);
		}

		System.out.println("***********");
		bb.flip(); //再次读取Buffer
		cc.put(bb.get(8)); //读取Buffer中的第9个字节,此时,Buffer bb的position=0,limit=10;
		// cc already holds one byte (the value 9), so these ten make eleven, beyond its initial 5.
		// This works only because auto-expand is on, and the later print shows position=11,
		// limit=11.
		cc.put(bb); //不指定参数的put,是把整个bb缓冲区的数据从position到limit拷贝到cc中,
		cc.flip();

		while (cc.hasRemaining()) {
			byte i = cc.get();
			System.out.println(i);
		}
		System.out.format("cc position=%d,limit=%d\n", cc.position(), cc.limit());
		cc.flip();
		byte body[] = new byte[] {};
		cc.position(3);
		cc.get(body);
		for (byte b : body) {
			System.out.println(b);
		}
		cc.put(body);

	}

}

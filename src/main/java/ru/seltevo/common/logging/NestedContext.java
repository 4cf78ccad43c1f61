/*
 * Keeps a per-thread stack of context messages for Log4j: push adds to the tail, pop removes the
 * tail and get reads it. On an empty stack, pop and get yield null instead of failing. The first
 * use in a thread also stores that thread's deque in the MDC under KEY. The deque's toString
 * returns only its last element, so an MDC lookup shows the innermost message.
 */
package ru.seltevo.common.logging;

import java.util.Deque;
import java.util.LinkedList;

import org.apache.log4j.MDC;

/**
 * Закрепление вложенного контекста логгирования за потоком.
 */
public class NestedContext
{
	public static final String KEY = "nestedContext";

	static
	{
		Log4j.init();
	}

	final static InheritableThreadLocal<Deque<String>> inheritableStack = new InheritableThreadLocal<Deque<String>>()
	{

		protected Deque<String> createStack()
		{
			return new LinkedList<String>()
			{
				@Override
				public String toString()
				{
					return peekLast();
				}
			};
		}

		public final Deque<String> copyStack( Deque<String> stack )
		{
			if( stack != null )
			{
				return new LinkedList<String>( stack )
				{
					@Override
					public String toString()
					{
						return peekLast();
					}
				};
			}

			return null;
		}

		@Override
		public Deque<String> childValue( Deque<String> parentValue )
		{
			// A child thread gets a copy of the parent's stack as it stands at thread creation, so
			// later pushes in either thread stay separate.
			return copyStack( parentValue );
		}

		@Override
		protected Deque<String> initialValue()
		{
			return createStack();
		}
	};

	final static ThreadLocal<Deque<String>> stack = new ThreadLocal<Deque<String>>()
	{
		protected Deque<String> createStack()
		{
			Deque<String> stack = inheritableStack.get();
			MDC.put( KEY, stack );
			return stack;
		}

		@Override
		protected Deque<String> initialValue()
		{
			return createStack();
		}
	};

	/**
	 * Добавить в стек сообщение для контекста для текущего потока
	 */
	public static void push( final String massage )
	{
		stack.get().offer( massage );
	}

	/**
	 * Извлечь из стека последнее сообщение для контекста для текущего потока
	 */
	public static void pop()
	{
		stack.get().pollLast();
	}

	public static String get()
	{
		return stack.get().peekLast();
	}

}

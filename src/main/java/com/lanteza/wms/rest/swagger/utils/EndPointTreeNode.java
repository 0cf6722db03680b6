/*
 * Builds a tree of path segments: findNode picks a child for a segment, getLeafs collects end
 * points and dump prints the tree. Sorting by depth and then by name ranks literal segments ahead
 * of brace-wrapped parameters.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Severity;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class EndPointTreeNode implements Comparable<EndPointTreeNode>
{
	private String name = null;
	private List<EndPointTreeNode> children = new ArrayList<EndPointTreeNode>();
	private Class<?> targetClass = null;
	private String endPoint = null;
	/**
	 * Not the tree depth: 1 for a literal segment and 2 for a name wrapped in braces, used as the
	 * primary sort key.
	 */
	private int depth = 1;
	private boolean api = false;
	
	public EndPointTreeNode(String name)
	{
		setName(name);
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
		// path parameters such as {id} sort after literal path segments
		if (this.name.startsWith("{") && this.name.endsWith("}"))
		{
			this.depth = 2;
		}
	}
	
	public Class<?> getTargetClass()
	{
		return targetClass;
	}

	public void setTargetClass(Class<?> clazz)
	{
		this.targetClass = clazz;
	}

	public String getEndPoint()
	{
		return endPoint;
	}
	
	public void setEndPoint(String endPoint)
	{
		this.endPoint = endPoint;
	}
	
	public void addChild(EndPointTreeNode node)
	{
		this.children.add(node);
	}
	
	public boolean hasChildren()
	{
		return this.children!=null && !this.children.isEmpty();
	}
	
	public boolean isAPI()
	{
		return api;
	}

	public void setAPI(boolean api)
	{
		this.api = api;
	}

	@Override
	public int compareTo(EndPointTreeNode o)
	{
		if (this.depth == o.depth)
		{
			return name.compareTo(o.name);
		}
		// The difference is -1, 0 or 1, since depth is only ever 1 or 2.
		return this.depth - o.depth;
	}
	
	/**
	 * Without exact matching, parameter children are candidates too; the queue yields the
	 * smallest, so an exact "items" child beats "{id}", and among several parameters the lowest
	 * name wins. Returns null when nothing matches.
	 */
	public EndPointTreeNode findNode(String name, boolean exactMatchRequired)
	{
		EndPointTreeNode node = null;
		
		if(children!=null)
		{
			Queue<EndPointTreeNode> q = new PriorityQueue<EndPointTreeNode>();
			for(EndPointTreeNode n:children)
			{
				if(n.name.equals(name))
				{
					q.add(n);
					continue;
				}
				if(!exactMatchRequired)
				{
					if(n.depth==2)
					{
						q.add(n);
					}
				}
			}
			node=q.poll();
		}
		return node;
	}
	
	public List<EndPointTreeNode> getLeafs(boolean excludeApi)
	{
		List<EndPointTreeNode> leafs= new ArrayList<EndPointTreeNode>();
		
		// A node with an end point counts as a leaf even when it has children.
		if(this.endPoint!=null)
			leafs.add(this);
		
		for(EndPointTreeNode n:this.children)
		{
			if(excludeApi && n.api)
				continue;
			
			// Childless children are added whether or not they have an end point.
			if(!n.hasChildren())
			{
				leafs.add(n);
			}
			else
			{
				leafs.addAll(n.getLeafs(excludeApi));
			}
		}
		
		return leafs;
	}
	
	public void dump(int depth)
	{
		List<EndPointTreeNode> nodes= new ArrayList<EndPointTreeNode>();
		System.out.println(indent(depth)+Severity.concat(-48-21, "6\"")+this.name);
		for(EndPointTreeNode n:this.children)
		{
			// Each level indents by the parent name's length plus two.
			n.dump(depth+this.name.length()+2);
		}
	}
	
	private final String indent(int n)
	{
		String s="";
		for(int i=0;i<n;i++)
			s+=" ";
		return s;
	}
}

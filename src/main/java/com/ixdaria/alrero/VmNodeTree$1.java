package com.ixdaria.alrero;

import java.util.Comparator;

class VmNodeTree$1
    implements Comparator
{

    final VmNodeTree owner;

    VmNodeTree$1(VmNodeTree owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(Object obj1, Object obj2)
    {
        try
        {
            String s = "";
            if((obj1 instanceof VmNodeTree) == false || (obj2 instanceof VmNodeTree) == false)
            {
                return 0;
            }
            if(((VmNodeTree)obj1).l_node == null)
            {
                return -1;
            }
            if(((VmNodeTree)obj2).l_node == null)
            {
                return 1;
            }
            boolean flag = ((VmNodeTree)obj1).l_node.isFileNode();
            boolean flag1 = ((VmNodeTree)obj2).l_node.isFileNode();
            if(flag && !flag1)
            {
                return 1;
            }
            if(!flag && flag1)
            {
                return -1;
            } else
            {
                return ((VmNodeTree)obj1).l_node.getName().compareTo(((VmNodeTree)obj2).l_node.getName());
            }
        }
        catch(Exception exception)
        {
            return 0;
        }
    }
}

/*
 * Two-page ViewPager adapter for the home screen. Its context must be the Home activity, because
 * it is cast to Home for the inflater, the page-position callback and click handling. Page 0 shows
 * fixed buttons plus a login button styled by login state. Page 1 shows up to nine slots filled
 * from the server-supplied buttons of the LoginElement. setButtonWidth and setLoginElement only
 * affect pages built after they are called.
 */
package de.quarotor.bmw_syndikat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import de.quarotor.bmw_syndikat.Service.ButtonElement;
import de.quarotor.bmw_syndikat.Service.LoginElement;

import java.util.ArrayList;

public class PageAdapter extends PagerAdapter implements OnClickListener {

	private Context ctx;
	/**
	 * Used as the height of each button set up below; stays 0 until setButtonWidth is called.
	 */
	private int buttonWidth;
	private LoginElement element;
	
	/**
	 * Points to the login button of the most recently built first page.
	 */
	Button btnLogin;
	
	public PageAdapter(Context ctx) 
	{
		this.ctx = ctx;
		
	}
	
	public void setButtonWidth(int buttonWidth)
	{
		this.buttonWidth = buttonWidth;
	}
	
	public void setLoginElement(LoginElement element)
	{
		this.element = element;
	}
	
	/**
	 * Maps the position strings "10" to "18" to their slot ids. Any other string, including "5",
	 * returns 0, which matches none of the slots; a null pos throws.
	 */
	public int getButtonId(String pos)
	{
		int id = 0;
		if(pos.equals("10"))
		{
			id = R.id.btn10;
		}
		if(pos.equals("11"))
		{
			id = R.id.btn11;
		}
		if(pos.equals("12"))
		{
			id = R.id.btn12;
		}
		if(pos.equals("13"))
		{
			id = R.id.btn13;
		}
		if(pos.equals("14"))
		{
			id = R.id.btn14;
		}
		if(pos.equals("15"))
		{
			id = R.id.btn15;
		}
		if(pos.equals("16"))
		{
			id = R.id.btn16;
		}
		if(pos.equals("17"))
		{
			id = R.id.btn17;
		}
		if(pos.equals("18"))
		{
			id = R.id.btn18;
		}
		return id;
	}
	
	@Override
	public int getCount() {
		// Always two pages, whatever the login state.
		return 2;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
 
        LayoutInflater inflater = ((Home)ctx).getLayoutInflater();
        View view;
        Resources resources = ctx.getResources();
        
        // Position 0 builds the first layout; any other position builds the second.
        if(position == 0)
        {
        	((Home)ctx).setPagePosition(0);
        	view = inflater.inflate(R.layout.first, null);
        	Button btnMagazin = (Button) view.findViewById(R.id.btnMagazin);
        	btnMagazin.setOnClickListener(this);
        	btnMagazin.setHeight(buttonWidth);
        	
        	Button btnForum = (Button) view.findViewById(R.id.btnForum);
        	btnForum.setOnClickListener(this);
        	btnForum.setHeight(buttonWidth);
        	
        	Button btnSuche = (Button) view.findViewById(R.id.btnSuche);
        	btnSuche.setOnClickListener(this);
        	btnSuche.setHeight(buttonWidth);
        	
        	Button btnTreffen = (Button) view.findViewById(R.id.btnTreffen);
        	btnTreffen.setOnClickListener(this);
        	btnTreffen.setHeight(buttonWidth);
        	
        	Button btnHilfe = (Button) view.findViewById(R.id.btnHilfe);
        	btnHilfe.setOnClickListener(this);
        	btnHilfe.setHeight(buttonWidth);
        	
        	Button btnFotos = (Button) view.findViewById(R.id.btnFotos);
        	btnFotos.setOnClickListener(this);
        	btnFotos.setHeight(buttonWidth);
        	
        	Button btnNice = (Button) view.findViewById(R.id.btnNice);
        	btnNice.setOnClickListener(this);
        	btnNice.setHeight(buttonWidth);
        	
        	Button btnAnzeigen = (Button) view.findViewById(R.id.btnAnzeigen);
        	btnAnzeigen.setOnClickListener(this);
        	btnAnzeigen.setHeight(buttonWidth);
        	
        	btnLogin = (Button) view.findViewById(R.id.btnLogin);
        	btnLogin.setHeight(buttonWidth);
        	// When logged in, the login button reads "Logout" on the homebtn drawable; otherwise
        	// it reads "Login" on homebtnred.
        	if(element != null && element.isLoggedIn())
        	{
        		btnLogin.setText("Logout");
        		Drawable btnDrawable = resources.getDrawable(R.drawable.homebtn);
        		btnLogin.setBackgroundDrawable(btnDrawable);
        		ArrayList<ButtonElement> buttons = element.getButtons();
        		for(int i=0;i<buttons.size();i++)
        		{
        			// A server button at position "5" replaces the help button's title and color
        			// on this page. "blue" picks homebtn and any other color picks homebtnred.
        			if(buttons.get(i).getPos().equals("5"))
        			{
        				Button btnhilfe = (Button) view.findViewById(R.id.btnHilfe);
        				btnhilfe.setText(buttons.get(i).getTitel());
        				btnhilfe.setOnClickListener(this);
        				if(buttons.get(i).getColor().equals("blue"))
        				{
        					btnhilfe.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.homebtn));
        				}else
        				{
        					btnhilfe.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.homebtnred));
        				}
        			}
        		}
        	}else
        	{
        		btnLogin.setText("Login");
        		Drawable btnDrawable = resources.getDrawable(R.drawable.homebtnred);
        		btnLogin.setBackgroundDrawable(btnDrawable);
        	}
        	
        	btnLogin.setOnClickListener(this);
        	
        	
        }else
        {
        	((Home)ctx).setPagePosition(1);
        	view = inflater.inflate(R.layout.second, null);
        	// All nine slots start hidden and only slots named by the server's buttons are shown
        	// below, so a logged-out user sees an empty second page.
        	view.findViewById(R.id.btn10).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btn11).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btn12).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btn13).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btn14).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btn15).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btn16).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btn17).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btn18).setVisibility(View.INVISIBLE);
        	if(element != null && element.isLoggedIn())
        	{
        		ArrayList<ButtonElement> buttons = element.getButtons();
        		for(int i=0;i<buttons.size();i++)
        		{
        			// Position "5" belongs to the first page and is skipped here. Every other
        			// position must be "10" to "18", since getButtonId returns 0 for anything else
        			// and no slot button is then found.
        			if(!buttons.get(i).getPos().equals("5"))
        			{
            			Button btn = (Button) view.findViewById(getButtonId(buttons.get(i).getPos()));
            			btn.setVisibility(View.VISIBLE);
            			btn.setText(buttons.get(i).getTitel());
            			btn.setHeight(buttonWidth);
            			btn.setOnClickListener(this);
            			if(buttons.get(i).getColor().equals("blue"))
            			{
            				btn.setBackgroundDrawable(resources.getDrawable(R.drawable.homebtn));
            			}else
            			{
            				btn.setBackgroundDrawable(resources.getDrawable(R.drawable.homebtnred));
            			}
        			}
        		}
        	}
        }
        
        ((ViewPager) collection).addView(view);
 
        // The view is both added to the pager and returned as the page key that isViewFromObject
        // and destroyItem receive.
        return view;
    }
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem uses the page view itself as its key, so identity comparison is enough.
		return view==object;
	}
	

	@Override
    public void destroyItem(View collection, int position, Object object) {
        ((ViewPager) collection).removeView((View) object);
    }

	/**
	 * Every button wired up in instantiateItem lands here and is passed unchanged to
	 * Home.buttonClicked.
	 */
	@Override
	public void onClick(View v) 
	{
		((Home)ctx).buttonClicked(v);
	}
}

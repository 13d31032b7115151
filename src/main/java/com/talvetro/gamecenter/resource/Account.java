/*
 * Holds what account verification returns: a player, game, security, sina, channel, renren and ads
 * object, each nested. verifyAccount sends an "account/verify" request and hands the parsed
 * Account to an AccountCallback. getResourceClass builds the PropertyClass that the parser uses:
 * factory() gives an empty Account, and each JSON key is mapped to one field through a
 * NestedProperty. The key constants serve both as map keys and as the names looked up in the
 * answer.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.request.JsonRequest;

import java.util.HashMap;

/**
 * 
 * 登录后验证账号返回的对象
 * 
 */
public class Account extends Property {

	private static final long serialVersionUID = -8539861671067949732L;
	public static final String CLASS_NAME = "Account";
	private static final String KEY_PLAYER = "player";
	private static final String KEY_GAME = "game";
	private static final String KEY_SECURITY = "security";
	private static final String KEY_SINA = "sina";
	private static final String KEY_CHANNEL = "channel";
	private static final String KEY_RENREN = "renren";
	private static final String KEY_ADS = "ads";

	public Player player;

	public Game game;

	public Security security;

	public Sina sina;

	public Channel channel;

	public Renren renren;

	public Ads ads;

	/**
	 * Callback for verifyAccount. Failure arrives through onFail, which this interface inherits
	 * from RequestCallback.
	 */
	public interface AccountCallback extends RequestCallback {
		public void onSuccess(final Account result);
	}

	/**
	 * Asks "account/verify" who the current access token belongs to. cb may be null, in which
	 * case both success and failure are dropped.
	 */
	public static final void verifyAccount(final AccountCallback cb) {
		new JsonRequest() {

			@Override
			public int getParserType() {
				// onSuccess casts the parsed data to Account, so this parser type has to yield an
				// Account; anything else makes the cast throw ClassCastException.
				return 100;
			}

			@Override
			public String getPath() {
				return "account/verify";
			}

			@Override
			public void onFail(String reason) {
				if (cb != null) {
					cb.onFail(reason);
				}
			}

			@Override
			public void onSuccess(Object data) {
				if (cb != null) {
					cb.onSuccess((Account) data);
				}
			}

		}.makeRequest();
	}

	/**
	 * Each call builds a new PropertyClass. The anonymous subclass supplies factory(), and the
	 * properties map gets one getter and setter pair per key.
	 */
	public static final PropertyClass getResourceClass() {
		PropertyClass klass = new PropertyClass(Account.class, CLASS_NAME) {

			@Override
			public Property factory() {
				return new Account();
			}
		};

		HashMap<String, AbstractProperty> properties = klass.properties;
		// The NestedProperty names the class of the nested object. For example, the value under
		// "player" is made as a Player, and set then casts it back to Player; a different class
		// here would make that cast fail.
		properties.put(KEY_PLAYER, new NestedProperty(Player.class) {
			@Override
			public void set(Property obj, Property val) {
				((Account) obj).player = (Player) val;
			}

			@Override
			public Property get(Property obj) {
				return ((Account) obj).player;
			}
		});

		properties.put(KEY_GAME, new NestedProperty(Game.class) {
			@Override
			public void set(Property obj, Property val) {
				((Account) obj).game = (Game) val;
			}

			@Override
			public Property get(Property obj) {
				return ((Account) obj).game;
			}
		});

		properties.put(KEY_SECURITY, new NestedProperty(Security.class) {
			@Override
			public void set(Property obj, Property val) {
				((Account) obj).security = (Security) val;
			}

			@Override
			public Property get(Property obj) {
				return ((Account) obj).security;
			}
		});

		properties.put(KEY_SINA, new NestedProperty(Sina.class) {
			@Override
			public void set(Property obj, Property val) {
				((Account) obj).sina = (Sina) val;
			}

			@Override
			public Property get(Property obj) {
				return ((Account) obj).sina;
			}
		});

		properties.put(KEY_CHANNEL, new NestedProperty(Channel.class) {
			@Override
			public void set(Property obj, Property val) {
				((Account) obj).channel = (Channel) val;
			}

			@Override
			public Property get(Property obj) {
				return ((Account) obj).channel;
			}
		});

		properties.put(KEY_RENREN, new NestedProperty(Renren.class) {
			@Override
			public void set(Property obj, Property val) {
				((Account) obj).renren = (Renren) val;
			}

			@Override
			public Property get(Property obj) {
				return ((Account) obj).renren;
			}
		});

		// This is the Ads object. AdSupport.showAd reads its currentAd and ads list.
		properties.put(KEY_ADS, new NestedProperty(Ads.class) {
			@Override
			public void set(Property obj, Property val) {
				((Account) obj).ads = (Ads) val;
			}

			@Override
			public Property get(Property obj) {
				return ((Account) obj).ads;
			}
		});
		return klass;
	}
}

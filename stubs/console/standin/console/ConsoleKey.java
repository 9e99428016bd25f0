// Stand-in for the console device (not the real device): the private half of the console's RSA key
// pair. The library holds the public half (CompanionUtilSessionLoginHandler.CONSOLE_PUBLIC_KEY) and
// sends each session's AES key encrypted with it; this half reads it back.
package standin.console;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class ConsoleKey {

	/** PKCS#8, Base64 (PEM body). */
	private static final String PRIVATE_KEY = """
			MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCdaBWSyhRS2xt2
			iqCgvtArSt8MdqVUqkpJvWVWT/ulrw9ZvV6poMvq4X/fzGRpx0+z/+AKZ+mlXf6r
			Bq/arRefhvLKnc1Dpm9IXKJI14W11vlaluoLm2JhgK6LWLkc3uLY2JG24jYDV0fL
			pUff8ihBwG/8lhq+J7TdJzyBJDMntJ6vUypxzudm8A14ncdJF86T/PwzwPTzTU57
			Yh+L8ebHfDVU7sYwiX1WjT+hV1/1B2sZQf1Bb56D8wjJu5eeptEcot/tXXaYol7J
			OKo2WltHN0T7GrjeP0dAr4HgEC4fozaSZ7FU0PyuomvlYHohgsvzOcWPk1WI504l
			Uc6bdd9rAgMBAAECggEARh90XOyBmVfbKDghzvqyqla0f0zr4ofqiGdDmewP44PV
			htkCLvdfYMgMu5rGsQkFzN6U5I3eXLk/FtnnxbeO6pan2vPp2dVvhgEemuzIuHWI
			qH7KzVjvvxggqhtgfCgfTxNL9vlXrq1XYrXDC1VJ8eDVAuWsDEKMJGmyXqXN1EXD
			iaApB/M5iye/dp4XtyAoj7Q4LS9iVyXd0UG37tW0RB/RKvPccppJxaU38hIXzqmi
			NzEdGjTrr/u0zICopB8n3G+JbZzi7k43HfzFKMQYbSSePC5xgJyp4T1ozLncPnWy
			52betG52ZBg4bvKcHBq3ty9sxLgdLza+jU0sBfu2QQKBgQDXu4wCX9aB9ZhVnxEo
			9GO/vLcJNMlCtxgKxsFFiPQ6ycAltnGPrn5oqyKcgU/5QgKFjX/5dXrpdJVNqgVQ
			rOj9Lsu22fnMJPX19bdmkezCJd+IbEoZ6JtYifYqO5leoyQktp5+hFCKJ+sST7On
			PAb7ASVPmiJBN2HNbgOV1b8+IwKBgQC6yYRsf0qhSsAttd24+dRc/ETK9wt7UsIl
			PAzm6e8ozQ1Zfoc/x+KjUDMjJh0hUVPNy0gP+RzQg7WnIVkB19L6KZxTgR0GAA/U
			beYJjCV6HVXQHyuxB9MMlFu/uKSbkzTyqzGg2HQBtUVJdU+SemFNZ3FV1JH/GuC/
			fzDRmBXaGQKBgDo4tF2Dreme9YDOEByEcFMzxBYo99QYg9WMtGZmwrsG7eN/rIBB
			cH4hCZNBVusHRJT0jkAt04Ej5JN0OkD+mVaTBYmQpFjS9MpviRKWeVYgUIaJ6ym4
			3Av2F8hoE0k2MC/0VSwB25adlVR4zBxrF9swAPjNuUbugmeltDQA3r8PAoGBAKcL
			ZWRqimGoqim3Ba1Rr/vgl900Bo6punr2M0unVn0UtKWepHID3snTBYifo1mSk/Ht
			pGq0jHJl9+SZzDH7w/B5mhaL11rwXzfJePp83V9SMNZJqhdOOg5793mENaH0iluj
			gmSob0a/yFEjmqAS1kYVBqSN0GtmrCxWIWCwNIqxAoGAcAZ9sATDLPsTf5zaf8pU
			fvoq+RvW66QEgLQPUsyNNSkH92dh6VYVKgdQ6Ok1pyQ/E9l/8CKQL6WMDg8AFfYE
			51c/XsFwO1ezmzndhJR7d168TBx0IYS6Ip1wNlv7U/8REOi+7aOp1U/XfBVGEBAm
			WThNktb2hoemSqzE6OV/62o=
			""";

	private ConsoleKey() {
	}

	public static PrivateKey privateKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(PRIVATE_KEY)));
	}
}
